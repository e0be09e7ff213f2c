/*
 * Decodes one method parameter from a MethodCall's bucket, reading through that call's shared
 * offset. parseType reads the type letter, the dimension count and each dimension size, and maps
 * them to the Java class used for the method lookup. parseValue then reads the value, so the two
 * must run in that order. Ints and doubles may have zero to four dimensions and are filled in
 * row-major order. For strings the last dimension is the byte length of each string, so a string
 * parameter carries one more dimension than its Java array.
 */
package com.garrarix.baanvm;

class MethodParameter {
    static private final int SIZEOFINT = 4;

    /**
     * Type letters from the bucket. An 'l' value is read as a 32-bit int and typed as int.
     */
    static private final byte LONG_ARG    = 'l';
    static private final byte DOUBLE_ARG  = 'd';
    static private final byte STRING_ARG  = 's';

    // Arrays Java types. Each level of dimension has its own type
    static private final Class stringTypes[] = { null, String.class, String[].class, String[][].class, String[][][].class };
    /**
     * Indexed by dimension count, like stringTypes. The int and double tables start at a scalar,
     * but stringTypes is shifted by one because a string's last dimension is its length, so one
     * dimension maps to String and zero to null.
     */
    static private final Class intTypes[] =    { int.class, int[].class, int[][].class, int[][][].class, int[][][][].class };
    static private final Class doubleTypes[] = { double.class, double[].class, double[][].class, double[][][].class, double[][][][].class };

    /**
     * Sizes read in parseType, outermost first; for strings the last entry is the length of each
     * string.
     */
    private int[] dims;
    private byte baanVmType;
    private Class javaVmType;
    private Object value;
    private byte nrOfDims;
    private boolean isArray;
    private MethodCall methodCall;

    MethodParameter(MethodCall aCall) {
        methodCall = aCall;
        parseMethodParameter();
    }

    private void parseMethodParameter() {
        parseType();
        parseValue();
    }

    /**
     * Consumes the type byte, the dimension count byte and one four-byte size per dimension.
     */
    private void parseType() {
        baanVmType = methodCall.getByte();
        nrOfDims = methodCall.getByte();

        dims = new int[nrOfDims];
        for (int i = 0; i < nrOfDims; i++) {
            dims[i] = methodCall.getInt();
        }

        // An unsupported type or dimension count gives a null class and a log entry.
        javaVmType = getJavaVmType(baanVmType, nrOfDims);
    }

    /**
     * For an unknown type letter the value stays null and no value bytes are read.
     */
    private void parseValue() {
        switch (baanVmType) {
            case DOUBLE_ARG:
                value = parseDoubleValue();
                break;
            case LONG_ARG:
                value = parseIntValue();
                break;
            case STRING_ARG:
                value = parseStringValue();
                break;
        }
    }

    /**
     * A scalar becomes an Integer; an array is allocated from dims and then filled. A dimension
     * count above four returns null without reading anything.
     */
    private Object parseIntValue() {
        int[] anArray1;
        int[][] anArray2;
        int[][][] anArray3;
        int[][][][] anArray4;

        switch (nrOfDims) {
            case 0:
                return (new Integer(methodCall.getInt()));
            case 1:
                anArray1 = new int[dims[0]];
                parseIntArray(anArray1);
                return (anArray1);
            case 2:
                // Example: dims {2, 3} reads six ints, row 0 first, into int[2][3].
                anArray2 = new int[dims[0]][dims[1]];
                parseIntArray(anArray2);
                return (anArray2);
            case 3:
                anArray3 = new int[dims[0]][dims[1]][dims[2]];
                parseIntArray(anArray3);
                return (anArray3);
            case 4:
                anArray4 = new int[dims[0]][dims[1]][dims[2]][dims[3]];
                parseIntArray(anArray4);
                return (anArray4);
        }
        return (null);
    }

    private void parseIntArray(int[] anArray) {
        int arraySize = anArray.length;
        for (int i = 0; i < arraySize; i++) {
            anArray[i] = methodCall.getInt();
        }
    }

    /**
     * Each higher-dimension overload recurses into its sub-arrays until the one-dimensional
     * overload reads the values.
     */
    private void parseIntArray(int[][] anArray) {
        for (int[] aSubArray : anArray) {
            parseIntArray(aSubArray);
        }
    }

    private void parseIntArray(int[][][] anArray) {
        for (int[][] aSubArray : anArray) {
            parseIntArray(aSubArray);
        }
    }

    private void parseIntArray(int[][][][] anArray) {
        for (int[][][] aSubArray : anArray) {
            parseIntArray(aSubArray);
        }
    }

    private Object parseDoubleValue() {
        double[] anArray1;
        double[][] anArray2;
        double[][][] anArray3;
        double[][][][] anArray4;

        switch (nrOfDims) {
            case 0:
                return (new Double(methodCall.getDouble()));
            case 1:
                anArray1 = new double[dims[0]];
                parseDoubleArray(anArray1);
                return (anArray1);
            case 2:
                anArray2 = new double[dims[0]][dims[1]];
                parseDoubleArray(anArray2);
                return (anArray2);
            case 3:
                anArray3 = new double[dims[0]][dims[1]][dims[2]];
                parseDoubleArray(anArray3);
                return (anArray3);
            case 4:
                anArray4 = new double[dims[0]][dims[1]][dims[2]][dims[3]];
                parseDoubleArray(anArray4);
                return (anArray4);
        }
        return (null);
    }

    private void parseDoubleArray(double[] anArray) {
        int arraySize = anArray.length;
        for (int i = 0; i < arraySize; i++) {
            anArray[i] = methodCall.getDouble();
        }
    }

    private void parseDoubleArray(double[][] anArray) {
        for (double[] aSubArray : anArray) {
            parseDoubleArray(aSubArray);
        }
    }

    private void parseDoubleArray(double[][][] anArray) {
        for (double[][] aSubArray : anArray) {
            parseDoubleArray(aSubArray);
        }
    }

    private void parseDoubleArray(double[][][][] anArray) {
        for (double[][][] aSubArray : anArray) {
            parseDoubleArray(aSubArray);
        }
    }

    /**
     * One dimension is a single string of dims[0] bytes, and higher counts build an array with one
     * dimension fewer. Zero dimensions return null without reading.
     */
    private Object parseStringValue() {
        String[] anArray1;
        String[][] anArray2;
        String[][][] anArray3;

        switch (nrOfDims) {
            case 1:
                return (methodCall.getString(dims[0]));
            case 2:
                anArray1 = new String[dims[0]];
                parseStringArray(anArray1);
                return (anArray1);
            case 3:
                anArray2 = new String[dims[0]][dims[1]];
                parseStringArray(anArray2);
                return (anArray2);
            case 4:
                anArray3 = new String[dims[0]][dims[1]][dims[2]];
                parseStringArray(anArray3);
                return (anArray3);
        }
        return (null);
    }

    private void parseStringArray(String[] anArray) {
        int arraySize = anArray.length;
        // Every string has the same length, the last dimension. Example: dims {3, 10} reads three
        // 10-byte strings, 30 bytes in all, into String[3].
        int stringSize = dims[nrOfDims - 1];
        for (int i = 0; i < arraySize; i++) {
            anArray[i] = methodCall.getString(stringSize);
        }
    }

    private void parseStringArray(String[][] anArray) {
        for (String[] aSubArray : anArray) {
            parseStringArray(aSubArray);
        }
    }

    private void parseStringArray(String[][][] anArray) {
        for (String[][] aSubArray : anArray) {
            parseStringArray(aSubArray);
        }
    }

    Class getType() {
        return javaVmType;
    }

    Object getValue() {
        return value;
    }

    static private byte getDims(byte[] bucket, int offset, int[] dims) {
        byte nrOfDims = bucket[offset++];
        return nrOfDims;
    }

    /**
     * Dimension counts outside 0 to 4 are rejected before any table is indexed.
     */
    static private Class getJavaVmType(byte baanVmType, int nrOfDims) {
        if (nrOfDims >= 0 && nrOfDims <= 4) {
            switch (baanVmType) {
                case DOUBLE_ARG:
                    return doubleTypes[nrOfDims];
                case LONG_ARG:
                    return intTypes[nrOfDims];
                case STRING_ARG:
                    return stringTypes[nrOfDims];
            }
        }
        Queue.LogMessage("DispatchMethod: Illegal type/dimensions for parameter: " + baanVmType + "/" + nrOfDims, 1);
        return (null);
    }
}
