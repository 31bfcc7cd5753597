/*
 * Stand-in for the host platform's reference property: it holds the id, as Long, of a row of its
 * base entity.
 */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityNumber;

    public BasedataProp(String name, String baseEntityNumber) {
        super(name);
        this.baseEntityNumber = baseEntityNumber;
    }

    public String getBaseEntityNumber() {
        return baseEntityNumber;
    }
}
