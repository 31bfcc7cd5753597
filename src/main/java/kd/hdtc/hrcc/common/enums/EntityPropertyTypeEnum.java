package kd.hdtc.hrcc.common.enums;

/**
 * Field types of batch-import fields whose value holds nested rows.
 */
public enum EntityPropertyTypeEnum {
    ENTRY_PROP("EntryProp"),
    SUB_ENTRY_PROP("SubEntryProp");

    private final String type;

    EntityPropertyTypeEnum(String type) {
        this.type = type;
    }

    public String getByType() {
        return type;
    }
}
