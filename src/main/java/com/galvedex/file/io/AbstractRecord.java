package com.galvedex.file.io;

import java.util.Arrays;

/**
 * This will provide standard implementation for simple record types 
 * 
 */
public  abstract class AbstractRecord implements Record {

	protected char[] record = null;
	
	protected int recordNumber;

	public void parse(char[] record) throws ParseException {
		// Keeps the caller's array itself rather than a copy, so later changes to that array show
		// up in this record.
		this.record = record;
	}
	
	public String getCurrentRecord(){
		return (record != null) ? new String(this.record) : null;
	}
	
	public int getLength(){
		return (record != null) ? this.record.length : 0;
	}
	
	/**
	 * Read characters from offset with a maximum length 
	 * If the length is greater than length of the record, only contents available 
	 * are returned 
	 * @param offset
	 * @param length
	 * @return char[]
	 */
	protected char[] read(int offset, int length){
		// Returns null only when there is no record or the offset is past the end. An offset equal
		// to the length gives an empty array. With "xoqe is good" (12 chars), read(5, 8) clips the
		// end from 13 to 12 and returns "is good".
		return (this.record != null && this.record.length >= offset) ?
		          Arrays.copyOfRange(record, offset, Math.min(offset + length, record.length)) : null; 
	}
	
	@Override
	public void setRecordNumber(int recrodNumber) {
		this.recordNumber = recrodNumber;
		
	}
	
	public int getRecordNumber() {
		return this.recordNumber;
	}
	
	public static void main(String[] args) throws ParseException {
		
		AbstractRecord record = new AbstractRecord(){
			
		};
		
		record.parse("xoqe is good".toCharArray());
		
		System.out.println(record.read(5, 8));
		
	}
	
	

	
}
