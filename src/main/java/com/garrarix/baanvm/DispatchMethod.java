package com.garrarix.baanvm;

class DispatchMethod extends Thread{

    private Bucket methodCall;

    public DispatchMethod(Bucket methodCall) {
        this.methodCall = methodCall;
    }

    /**
     * Each call runs on its own new thread.
     */
    public void run(){
        // Invoke the static method described by the bucket
        MethodCall call = new MethodCall(methodCall);
        call.invokeStaticMethod();
    }

}
