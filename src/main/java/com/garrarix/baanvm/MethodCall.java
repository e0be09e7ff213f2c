/*
 * Decodes one method-dispatch request from a bucket's byte array, carries it out, then posts a
 * status reply to the requester's return queue. The constructor runs parseMethodCall, which walks
 * the bytes with one shared offset. It reads through getByte, getInt and getString, and through
 * the MethodParameter objects it creates, so every field must be read in exactly the order of the
 * format described below. invokeStaticMethod then acts on the request. For versions 1 and 2 it
 * calls a static method found through ClassHolder. For version 3 it loads, calls into or unloads
 * an application through appLoader. sendOk or sendNotOk build the reply from the return queue and
 * process ids read during parsing.
 */
package com.garrarix.baanvm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * +-------------------------------------+
 * | Bucket Format of Method dispatching |
 * +-------------------------------------+
 *
 * Encoding Version 1:
 * ---------
 * - byte             Encoding Version (= 1)
 * - String           Class Name
 * - String           Method Name
 * - byte             #Parameters
 * - SEQ Parameter* { - byte       Type (l,d,s)
 *                    - byte       #Dimensions
 *                    - Dim[0]     First dimension (Integer)
 *                    - Dim[1]     Second dimension (Integer)
 *                    -   ...
 *                    - Dim[...]   Last dimension (Integer)
 *                    - value      datatype depends on Type!
 *                  } ENDSEQ
 *
 * Encoding Version 2:
 * ---------
 * - byte             (Encoding Version = 2)
 * - Integer          Unique queue id of returnqueue
 * - Integer          Unique id of the Baan container process composed of 2 integers (1st integer (32 bits)).
 * - Integer          Unique id (version) of the Baan container process, stored in 2nd integer
 * - byte             Type of send: 0 = async, 1 = sync
 * - String           Class Name
 * - String           Method Name
 * - byte             #Parameters
 * - SEQ Parameter*   { - byte       Type (l,d,s)
 *                      - byte       #Dimensions
 *                      - Dim[0]     First dimension (Integer)
 *                      - Dim[1]     Second dimension (Integer)
 *                      -   ...
 *                      - Dim[...]   Last dimension (Integer)
 *                      - value      datatype depends on Type!
 *                    } ENDSEQ
 *
 * Encoding Version 3:
 * ---------
 * - byte             (Encoding Version = 3)
 * - Integer          Unique queue id of return queue
 * - Integer          Unique id of the Baan container process composed of 2 integers (1st integer (32 bits)).
 * - Integer          Unique id (version) of the Baan container process, stored in 2nd integer
 * - byte             Type of send: 0 = async, 1 = sync
 * - Integer          Command  (1 = load application, 2 = invoke method, 3 = unload application)
 * - String           Handle (only relevant for certain commands)
 * - String           Package combination where the jar file resides.
 * - String           BSE directory, passed to load jar's
 * - String           Class Name
 * - String           Method Name
 * - byte             #Parameters
 * - SEQ Parameter*   { - byte       Type (l,d,s)
 *                      - byte       #Dimensions
 *                      - Dim[0]     First dimension (Integer)
 *                      - Dim[1]     Second dimension (Integer)
 *                      -   ...
 *                      - Dim[...]   Last dimension (Integer)
 *                      - value      datatype depends on Type!
 *                    } ENDSEQ
 *
 * where:
 * ------
 * - String = (Integer NumberOfBytes) followed by the bytes of the string
 * - byte     = 8 bits
 * - Integer  = 32 bits
 */

class MethodCall {
    /**
     * Format versions accepted in the first byte; any other value is logged and leaves parseOk
     * false.
     */
    static private final byte METHOD_DISPATCH_ENCODING_VERSION1 = 1;
    static private final byte METHOD_DISPATCH_ENCODING_VERSION2 = 2;
    static private final byte METHOD_DISPATCH_ENCODING_VERSION3 = 3;

    /**
     * Command codes, present only in version 3; they decide what sendOk puts in the reply.
     */
    static private final byte DYN_LOAD_APPLICATION = 1;
    static private final byte DYN_INVOKE_METHOD = 2;
    static private final byte DYN_UNLOAD_APPLICATION = 3;

    /**
     * Send types; version 1 carries no send type and is treated as asynchronous.
     */
    static private final byte ASYNCHRONOUS = 0;
    static private final byte SYNCHRONOUS = 1;

    /**
     * Widths in bytes of the big-endian integer and double fields in the bucket.
     */
    static private final int SIZEOFINT = 4;
    static private final int SIZEOFDOUBLE = 8;

    /**
     * Set only when parsing ran to its end; invokeStaticMethod checks it first and otherwise
     * answers with sendNotOk.
     */
    private boolean parseOk;
    /**
     * The two ids of the requesting container process. Joined as "a:b" they address the reply, and
     * together with the handle they form AppGlobalHandle.
     */
    private int baanvmProcess_1;
    private int baanvmProcess_2;
    private int Cmd;
    /**
     * Text of the value returned by a version 3 invoke; sendOk sends it after a "1:" prefix.
     */
    private String InvokeResult;
    private String AppHandle;
    /**
     * Key under which appLoader keeps the application: both process ids plus the handle. For
     * example, ids 7 and 3 with handle "h" give "7:3:h", so equal handles from different processes
     * get different keys.
     */
    private String AppGlobalHandle;
    private String PaccComb;
    private String BSE;
    /**
     * Read position in bucket, shared with MethodParameter through the public get methods; each
     * read advances it past the field it consumed.
     */
    private int offset;
    private int returnQueue;
    private byte encodingVersion;
    private byte parameterCount;
    private byte syncMode;
    private byte[] bucket;
    private String className;
    private String methodName;
    private Object[] parameterValues;
    private Class[] parameterTypes;
    private MethodParameter[] parameters;
    private AppLoader appLoader;

    /**
     * A null bucket is logged and kept as null, which parseMethodCall treats as empty, so parseOk
     * stays false.
     */
    public MethodCall(Bucket aBucket) {
        if (aBucket != null) {
            bucket = aBucket.getBucket();
        } else {
            Queue.LogMessage("MethodCall: Empty bucket", 0);
            bucket = null;
        }
        offset = 0;
        parseMethodCall();
    }

    /**
     * Fills the fields in the order of the encoding above. A bucket shorter than its fields claim
     * makes an array read throw out of the constructor, since nothing here catches it.
     */
    private void parseMethodCall() {
        if ((bucket == null) || (bucket.length == 0)) {
            Queue.LogMessage("DispatchMethod: empty bucket: Can't dispatch", 0);
            return;
        }

        encodingVersion = getByte();
        if (encodingVersion == METHOD_DISPATCH_ENCODING_VERSION1 ||
            encodingVersion == METHOD_DISPATCH_ENCODING_VERSION2 ||
            encodingVersion == METHOD_DISPATCH_ENCODING_VERSION3) {
            if (encodingVersion == METHOD_DISPATCH_ENCODING_VERSION2 ||
                encodingVersion == METHOD_DISPATCH_ENCODING_VERSION3) {
                // Versions 2 and 3 put the reply address and the send type right after the version
                // byte.
                returnQueue =      getInt();
                baanvmProcess_1 =  getInt();
                baanvmProcess_2 =  getInt();
                syncMode = getByte();
            } else {
                syncMode = ASYNCHRONOUS;
            }

            // Only version 3 carries command, handle, package combination and BSE directory,
            // placed between the send type and the class name.
            if (encodingVersion == METHOD_DISPATCH_ENCODING_VERSION3) {
                Cmd = getInt();
                AppHandle = getString();
                AppGlobalHandle = baanvmProcess_1 + ":" + baanvmProcess_2 + ":" + AppHandle;
                PaccComb = getString();
                BSE = getString();
                }

                className = getString();
                methodName = getString();

                // With zero parameters the three arrays stay null; getMethod treats a null type
                // array as an empty parameter list, and invoke accepts null arguments for a
                // no-argument method.
                parameterCount = getByte();
                if (parameterCount > 0) {
                    parameters = new MethodParameter[parameterCount];
                    parameterValues = new Object[parameterCount];
                    parameterTypes = new Class[parameterCount];
                }
                // Each MethodParameter reads its own type, dimensions and value from the current
                // offset, so parameters are decoded strictly one after another.
                for (int i = 0; i < parameterCount; i++) {
                    parameters[i] = new MethodParameter(this);
                    parameterTypes[i] = parameters[i].getType();
                    parameterValues[i] = parameters[i].getValue();
                }
                parseOk = true;
        } else {
            Queue.LogMessage("DispatchMethod: Incompatible bucket format(" + encodingVersion + "): Can't dispatch", 1);
        }
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public byte getByte() {
        return (bucket[offset++]);
    }

    /**
     * Big-endian: the first byte is the most significant. For bytes 00 00 01 02 the shifts are 24,
     * 16, 8 and 0, giving 256 + 2 = 258. Masking with 0xFF keeps negative bytes from
     * sign-extending.
     */
    static public int byteArrayToInt(byte[] b, int offset) {
        int value = 0;
        for (int i = 0; i < SIZEOFINT; i++) {
            int shift = (SIZEOFINT - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Assembles eight big-endian bytes into a long and reinterprets those bits as an IEEE 754
     * double; the mask keeps each byte unsigned before it is shifted.
     */
    static public double byteArrayToDouble(byte[] b, int offset) {
        long value = 0;
        for (int i = 0; i < SIZEOFDOUBLE; i++) {
            value |= (((long)(b[offset + i] & 0xff)) << (8 * (SIZEOFDOUBLE - 1 - i)));
        }
        return Double.longBitsToDouble(value);
    }

    public int getInt() {
        int retval;
        retval = byteArrayToInt(bucket, offset);
        BaanVMProxy.DebugTrace("getInt(): " + retval);
        offset += SIZEOFINT;
        return retval;
    }

    public double getDouble() {
        double retval;
        retval = byteArrayToDouble(bucket, offset);
        BaanVMProxy.DebugTrace("getDouble(): " + retval);
        offset += SIZEOFDOUBLE;
        return retval;
    }

    /**
     * Reads a length-prefixed string: a four-byte length, then that many bytes decoded with the
     * platform default charset. A length of 0 yields an empty string.
     */
    public String getString() {
        int stringLength = getInt();
        int startOfString = offset;
        offset += stringLength;
        BaanVMProxy.DebugTrace("getString(): '" + new String(bucket, startOfString, stringLength) + "'");
        return new String(bucket, startOfString, stringLength);
    }

    /**
     * Reads a fixed number of bytes with no length prefix; MethodParameter uses it for string
     * parameters, whose length comes from their last dimension.
     */
    public String getString(int length) {
        int startOfString = offset;
        offset += length;
        return new String(bucket, startOfString, length);
    }

    /**
     * Success reply. Versions 1 and 2 send "0", as does any version 3 command not listed. Load and
     * unload echo the handle, and invoke sends "1:" plus the result text, so a result of 42 gives
     * "1:42". The second bucket value is the process id pair, such as "7:3".
     */
    public void sendOk() {
        Bucket bucketToSend;
        String returnStatus = "0";
        String returnProcess = baanvmProcess_1 + ":" + baanvmProcess_2;

        switch (encodingVersion) {
            case METHOD_DISPATCH_ENCODING_VERSION3:
                switch (Cmd) {
                    case DYN_LOAD_APPLICATION:
                        returnStatus = AppHandle;
                        break;
                    case DYN_INVOKE_METHOD:
                        returnStatus = "1:" + InvokeResult;
                        break;
                    case DYN_UNLOAD_APPLICATION:
                        returnStatus = AppHandle;
                        break;
                }
                break;
           default:
                break;
            }

            bucketToSend = new Bucket(returnStatus, returnProcess);
            Queue.putBucket(returnQueue, bucketToSend);
    }

    /**
     * Failure reply, sent only for versions 2 and 3, because version 1 carries no return queue. A
     * failed version 3 invoke answers "0" instead of "-1", which a caller can tell apart from the
     * "1:"-prefixed success reply.
     */
    public void sendNotOk() {
        Bucket bucketToSend;

        if (encodingVersion == METHOD_DISPATCH_ENCODING_VERSION2 ||
            encodingVersion == METHOD_DISPATCH_ENCODING_VERSION3) {
            String returnProcess = baanvmProcess_1 + ":" + baanvmProcess_2;
            String returnStatus = "-1";
            if (encodingVersion == METHOD_DISPATCH_ENCODING_VERSION3 && Cmd == DYN_INVOKE_METHOD) {
                returnStatus = "0";
            }
            bucketToSend = new Bucket(returnStatus, returnProcess);
            Queue.putBucket(returnQueue, bucketToSend);
        }
    }

    /**
     * Runs the parsed request and then decides the reply. If methodInvoked is true, sendOk is sent
     * only in synchronous mode; if it is false, sendNotOk is always sent. Every exception is only
     * logged and leaves methodInvoked as it was at that point.
     */
    public void invokeStaticMethod() {
        boolean methodInvoked = false;

        InvokeResult = null;

        if (!parseOk) {
            sendNotOk();
            return;
        }

        try {
            switch (encodingVersion) {
                case METHOD_DISPATCH_ENCODING_VERSION1:
                case METHOD_DISPATCH_ENCODING_VERSION2:
                    Queue.LogMessage("InvokeStaticMethod:" + className + "." + methodName +
                                     " (" + parameterCount + " parameters, types: " + arrayToString(parameterTypes) + ")", 0);
                    Method methodId = ClassHolder.instance().getClass(className).getMethod(methodName, parameterTypes);
                    // In asynchronous mode the success reply goes out before the call.
                    // methodInvoked is set at once, so a call that then throws gets no failure
                    // reply, and the check at the end sends nothing more.
                    if (syncMode == ASYNCHRONOUS) {
                        sendOk();
                        methodInvoked = true;
                    }
                    methodId.invoke(null, parameterValues);
                    methodInvoked = true;
                    break;
                // Version 3 sends no early reply, so in asynchronous mode a successful command
                // sends nothing and only a failure is answered.
                case METHOD_DISPATCH_ENCODING_VERSION3:
                    switch (Cmd) {
                        case DYN_LOAD_APPLICATION:
                            Queue.LogMessage("LoadApplication " + className
                                             + ", pack=" + PaccComb
                                             + ", BSE=" + BSE, 0);
                        // The jar directory passed on is the BSE directory plus
                        // "/java/application".
                        appLoader.loadApplication(AppGlobalHandle,
                                                  className,
                                                  PaccComb,
                                                  BSE + "/java/application");
                            methodInvoked = true;
                            break;
                        case DYN_INVOKE_METHOD:
                        Queue.LogMessage("ExecuteStaticApplicationMethod: class " + className +
                                             " method " + methodName + " handle " + AppHandle, 0);
                        // An unknown handle is only logged and leaves methodInvoked false, so the
                        // requester gets sendNotOk.
                        Application app = appLoader.applications.get(AppGlobalHandle);
                        if (app == null) {
                                Queue.LogMessage("Handle " + AppHandle + " is invalid", 1);
                                break;
                            }

                        // Run with the application's class loader as context class loader
                        appLoader.setContextClassLoader(app);

                        // Loads and initialises the class through the application's own class
                        // loader, so each loaded application resolves its own classes.
                        Class cls = Class.forName(className,true,app.getClassLoader());
                        if (cls == null) {
                                Queue.LogMessage("Handle " + AppHandle + ": Classname " + className + " is invalid", 1);
                                break;
                            }
                        Method method = cls.getMethod(methodName, parameterTypes);
                        Object objResult = method.invoke(null, parameterValues);

                        // A null return is sent as an empty result, so the reply is just "1:".
                        if (objResult == null) {
                            Queue.LogMessage("Invoke result was a NULL object", 0);
                            InvokeResult = "";
                        } else {
                                InvokeResult = objResult.toString();
                        }

                        methodInvoked = true;
                            break;
                        case DYN_UNLOAD_APPLICATION:
                        Queue.LogMessage("UnloadApplication: handle " + AppHandle + ", syncmode=" + syncMode, 0);
                        appLoader.unloadApplication(AppGlobalHandle);
                            methodInvoked = true;
                            break;
                }
                break;
            }
        } catch (InvocationTargetException targetException) {
            // getTargetException gives the exception thrown by the invoked method itself rather
            // than the reflection wrapper around it.
            Queue.LogMessage("InvokeStaticMethod " + className + "." + methodName + " failed (TargetException): " + targetException.getTargetException().getMessage(), 1);
        } catch (NoSuchMethodException noSuchMethodException) {
            Queue.LogMessage("InvokeStaticMethod " + className + "." + methodName + " failed (no such method): " + noSuchMethodException.getMessage(), 1);
        } catch (NoClassDefFoundError noClassDefFoundError) {
            Queue.LogMessage("InvokeStaticMethod " + className + "." + methodName + " failed (NoClassDefFound): " + noClassDefFoundError.getMessage(), 1);
        } catch (Throwable anException) {
            // Catching Throwable also covers errors from class loading or from the target's static
            // initialiser, so every failure reaches the reply logic below.
            Queue.LogMessage("InvokeStaticMethod " + className + "." + methodName + " failed (general exception): " + anException.getMessage(), 1);
        }
        if (methodInvoked) {
            if (syncMode == SYNCHRONOUS) {
                sendOk();
            }
        } else {
            sendNotOk();
        }
    }

    public String toString() {
        return "parseOk: " + parseOk + " baanvmProcess_1: " + baanvmProcess_1 + " baanvmProcess_2: " + baanvmProcess_2 + " offset: " + offset +
               " returnQueue: " + returnQueue + " encodingVersion: " + encodingVersion + " parameterCount: " + parameterCount +
               " syncMode: " + syncMode + " bucket: " + bucket + " className: " + className + " methodName: " + methodName +
               " parameterValues: " + arrayToString(parameterValues) + " parameterTypes: " + arrayToString(parameterTypes) +
               " parameters: " + arrayToString(parameters);
    }

    /**
     * Joins the elements' toString values with commas inside braces, for example {int,double} for
     * two primitive parameter types; a null array prints as {}.
     */
    static private String arrayToString(Object[] objects) {
        StringBuffer buffer = new StringBuffer("{");
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                buffer.append(objects[i].toString() + ",");
        }
        buffer.setLength(buffer.length() - 1);
        }
        buffer.append("}");
    return buffer.toString();
    }
}
