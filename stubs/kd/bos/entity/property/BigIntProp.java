/*
 * Stand-in for the host platform's BigIntProp: its values are stored as Long.
 */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp(String name) {
        super(name);
    }
}
