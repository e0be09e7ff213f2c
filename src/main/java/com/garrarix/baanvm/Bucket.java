/*
 * Holds one message as a byte payload plus an optional header string, both null until set, and is
 * the object carried through the queues of BaanVMProxy and Queue.
 */
package com.garrarix.baanvm;

class Bucket implements IBucket{

    private byte[] bucket;
    private String header;
    private int size;

    public Bucket() { }

    /**
     * String content is encoded with the platform default charset, and toString decodes it the
     * same way, so text round-trips on one platform.
     */
    public Bucket(String str) {
        bucket  = str.getBytes();
    }

    public Bucket(byte[] b) {
        bucket  = b;
    }

    public Bucket(String str, String sHeader) {
        bucket  = str.getBytes();
        header  = sHeader;
    }

    public Bucket(byte[] b, String sHeader) {
        bucket  = b;
        header  = sHeader;
    }

    public byte[] getBucket() {
        return bucket;
    }

    @Override
    public String toString() {
        return new String(bucket);
    }

    public void setBucket(String str) {
        bucket = str.getBytes();
    }

    public void setBucket(byte[] b) {
        bucket = b;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

}
