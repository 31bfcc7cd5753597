/*
 * Stand-in for the host platform's LongProp: its values are stored as Long.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name) {
        super(name);
    }
}
