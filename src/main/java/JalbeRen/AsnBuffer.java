/*
 * Reads and writes DER tag-length-value items in one byte array. Reads consume from the front:
 * getItem returns an item's value and keeps only the bytes after it, and getSEQ or getSET wrap
 * that value in a new buffer so nested structures are read the same way. Writes append: addItem
 * builds the tag and length header, and addSEQ or addSET embed another buffer's bytes as one item.
 * Every change swaps in a new array instead of editing the old one.
 */
package JalbeRen;

import BelraTo.CryptoServerUtil;

import java.text.ParseException;

/**
 * Minimal ASN.1 (DER) buffer for reading and appending TLV items.
 */
	
	public class AsnBuffer
{
	public static final int TAG_CONTEXT_0	= 0xA0;
	public static final int TAG_BOOLEAN  	= 1;
	public static final int TAG_INTEGER  	= 2;
	public static final int TAG_BIT_STRING  = 3;
	public static final int TAG_OCTET_STRING	= 4;
	public static final int TAG_NULL			= 5;
	public static final int TAG_OBJECT_ID   	= 6;
	public static final int TAG_ENUMERATED  	= 10;
	public static final int TAG_UTF8STRING		= 12;
	
	public static final int TAG_PRINTABLE_STRING = 19;
	public static final int TAG_TELETEXT_STRING  = 20;

	public static final int TAG_IA5STRING		= 22;
	public static final int TAG_UTCTIME		= 23;
	public static final int TAG_GENERALIZEDTIME= 24;
	
	public static final int TAG_SEQUENCE		= 0x30;
	public static final int TAG_SET			= 0x31;
	
	  
	byte[] data;

	
	public AsnBuffer( byte[] _data )
	{
		data = _data;
	}

	public AsnBuffer( )
	{
		data = new byte[0];
	}
	
	/**
	 * Reads the next item's value and removes the whole item from the buffer;
	 * returns null if the buffer is empty.
	 */
	public byte[] getItem() throws ParseException
	{
		// Unlike the NordeVio copy, an empty buffer returns null instead of throwing, so
		// callers can loop until null.
		if( data.length == 0 )
		{
			return null;
		}
		
	    // Short form by default: one tag byte and one length byte, with the value at offset 2; the
	    // tag byte is not checked here.
	    int l_size = 2;
	    int ofs = 2;
	    
	    if( data.length < l_size )
	    {
	    	throw new ParseException("Invalid ASN1 format",0);
	    }
	      
	    // Below 0x80 the byte is the length itself; otherwise its low seven bits count the length
	    // bytes, and only 1 to 3 are accepted. Example: 30 82 01 2C gives nsize 2, ofs 4 and
	    // l_size 300.
	    if (data[1] >= 0) {
	      l_size = data[1];
	    }
	    else {				// multi-octet format
	      int nsize = data[1] & 0x7f;
	      ofs += nsize;
	      if( data.length < ofs )
	      {
		    	throw new ParseException("Invalid ASN1 format",ofs);
		  }
	      
	      switch (nsize) {
	        case 1:
	          l_size = 
	            data[2] & 0x000000ff;
	          break;
	        case 2:
	          l_size = 
	            ((data[2] & 0x000000ff) << 8) |
	            (data[3] & 0x000000ff);
	          break;
	        case 3:
	          l_size = 
	            ((data[2] & 0x000000ff)	<< 16) |
	            ((data[3] & 0x000000ff) << 8) |
	            (data[4] & 0x000000ff);
	          break;
	        default:
	      	    throw new ParseException("Invalid ASN1 format",nsize);
	        } // switch (nsize)
	    }
	    
	    if( data.length < ofs + l_size )
	    {
	    	throw new ParseException("Invalid ASN1 format",ofs + l_size);
	    }
	      
	    byte[] value = new byte[l_size];
	    
	    if( l_size > 0 )
	    {
	    	 System.arraycopy(data,ofs,value,0,l_size);
	    }
	      
	    ofs += l_size;
	    
	    // The bytes after the item become the buffer, so the next call starts at the following
	    // tag.
	    l_size = data.length - ofs;
	    
	    byte[] newData = new byte[l_size];

	    if( l_size > 0 )
	    {
	    	System.arraycopy(data,ofs,newData,0,l_size);
	    }
	    
	    data = newData;
	    
	    return value;
	}

	public AsnBuffer getSEQ() throws ParseException
	{
		// This buffer moves past the whole SEQUENCE, and the returned buffer holds its contents.
		if( data.length == 0 || data[0] != TAG_SEQUENCE )
		{
	    	throw new ParseException("Invalid ASN1 format",0);
		}
	
		return new AsnBuffer(getItem());
	}

	public AsnBuffer getSET() throws ParseException
	{
		if( data.length == 0 || data[0] != TAG_SET )
		{
	    	throw new ParseException("Invalid ASN1 format",0);
		}
	
		return new AsnBuffer(getItem());
	}

	/**
	 * Only the low byte of itemType is compared, and the value comes back raw, with any leading
	 * 0x00 kept.
	 */
	public byte[] getINT(int itemType) throws ParseException
	{
		if( data.length == 0 || data[0] != (byte)itemType )
		{
	    	throw new ParseException("Invalid ASN1 format",0);
		}
	
		return getItem();
	}
	
	public byte[] getOCT() throws ParseException
	{
		if( data.length == 0 || data[0] != TAG_OCTET_STRING )
		{
	    	throw new ParseException("Invalid ASN1 format",0);
		}
	
		return getItem();
	}
	
	public byte[] getOID() throws ParseException
	{
		if( data.length == 0 || data[0] != TAG_OBJECT_ID )
		{
	    	throw new ParseException("Invalid ASN1 format",0);
		}
	
		return getItem();
	}	

	/**
	 * Appends an item of the given type; the optional prefix is placed before the value.
	 */
	public void addItem(int type,byte[] prefix,byte[] value) throws ParseException
	{
		byte[] l_stuff = new byte[5];
		int l_size = value.length;
		if (prefix != null) l_size += prefix.length;				// Prefix and value have to be handled as one item
		CryptoServerUtil.store_int4( l_size, l_stuff, 1 );			// Get four bytes length
		
		// Bytes 1 to 4 of l_stuff hold the length, most significant first; i stops at the first
		// nonzero one, or at 5 for length 0.
		int i = 1; 
		
		for (; i < 5; i ++ ) {
			if( l_stuff[i] != 0 )
			{
				break;
			}
		}

		int l_sizeLen;

		// Lengths up to 127 take one length byte at index 4. Longer ones get the long form, 0x80
		// plus the count of length bytes, placed just before them: length 300 gives i 3, l_sizeLen
		// 3 and 0x82 at index 2.
		if( i == 5 || i == 4 && l_stuff[4] > 0 )
		{
			l_sizeLen = 1;
			i = 4;
		}
		else
		{
			l_sizeLen = 6 - i;
			l_stuff[--i] = (byte)(l_sizeLen - 129);
		}

		// The tag precedes the length bytes, and l_sizeLen then counts the whole header, for
		// example type 82 01 2C for length 300.
		l_stuff[--i] = (byte)type;
		
		l_sizeLen++;

		byte[] item = new byte[data.length + l_sizeLen + l_size];
		
		System.arraycopy(l_stuff,i,item,data.length, l_sizeLen);		
		int ofs = l_sizeLen;
		
		if (prefix != null)
		{
			System.arraycopy(prefix,0,item,data.length+ ofs, prefix.length);
			ofs += prefix.length;
		}
		
		System.arraycopy(value,0,item,data.length + ofs, value.length);
		System.arraycopy(data,0,item,0, data.length);
		data = item;
	}
	
   public void addItem(int type,byte[] value) throws ParseException
   {
   	addItem(type,null,value);
   }
	
public void addINT(int itemtype,byte[] value) throws ParseException
{


	byte[] num = value;
	byte[] prefix;

	// Other tags lose leading zero bytes down to one, so {00,00,05} is written as 05.
	if( itemtype != TAG_INTEGER )
	{
		prefix = null;
		while ( num.length > 1 &&
				     num[0] == (byte)0 )
		{
			byte[] tmp = new byte[num.length - 1];
			System.arraycopy( num, 1, tmp, 0, tmp.length );
			num = tmp;
		}
	}
	else if( num[0] < 0)
	{
		// A set top bit would make an INTEGER read as negative, so 0x00 goes in front: {80}
		// becomes 02 02 00 80.
		prefix = new byte[1];
		prefix[0] = (byte) 0x00;
	}
	else
	{					// This is the normal case
		prefix = null;
	}
	addItem(itemtype, prefix, num);
}
	
	public void addSEQ(AsnBuffer seq) throws ParseException
	{
		addItem(TAG_SEQUENCE,null,seq.data);
	}
	
	public void addSET(AsnBuffer set) throws ParseException
	{
		addItem(TAG_SET,null,set.data);
	}
	
	/**
	 * Returns the internal array, not a copy.
	 */
	public byte[] getData()
	{
		return data;
	}
	
}
