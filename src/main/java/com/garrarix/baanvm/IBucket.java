package com.garrarix.baanvm;

/**
 * The interface for the IBucket class.
 * The interface contains methods that enable the handling of buckets. 
 */
public interface IBucket {

    /**
     * Method to retrieve the bucket data. 
     */
    public byte[] getBucket();
	
    /**
     * Returns the content of the bucket (as a String)
     */
    public String toString();
	
    /**
     * Method to initialise the bucket with a String.
     * 
     * @param str 		String that will be loaded in the bucket.
     */
    public void setBucket(String str);

    /**
     * Method to initialise the bucket with a byte array.
     * 
     * @param bytes 	byte array that will be loaded in the bucket.
     */
    public void setBucket(byte[] bytes);
	
    /**
     * Method to retrieve the bucket header.
     * The header can be used to specify options for the handling of the data in the bucket.
     */
    public String getHeader();
	
    /**
     * Method to initialise the bucket header, with a String declaration.
     * 
     * @param sheader 		String declaration for the bucket header
     */
    public void setHeader(String sheader);
}
