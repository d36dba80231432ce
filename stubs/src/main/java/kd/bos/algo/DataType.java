// Stand-in for the host platform's class: the type of a data set column.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** A value as a column of this type holds it: a string column holds the text of any value. */
    public Object convert(Object value) {
        return value == null || this != StringType ? value : String.valueOf(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
