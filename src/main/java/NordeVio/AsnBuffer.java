/*
 * Reads and writes DER tag-length-value items in one byte array, raising CryptoServerException on
 * malformed input. getItem consumes the item at the front and returns its value, and getSEQ,
 * getINT, getOCT and getOID first check the tag; getSEQ wraps the contents in a new buffer for
 * nested reads. addItem appends a tag with a short or long length header, and addINT and addSEQ
 * build on it.
 */
package NordeVio;

import BelraTo.CryptoServerException;
import BelraTo.CryptoServerUtil;

import java.math.BigInteger;

/**
 * Minimal ASN.1 (DER) buffer for reading and appending TLV items.
 */
class AsnBuffer
{
	byte[] data;


	AsnBuffer()
	{
		data = new byte[0];
	}

	AsnBuffer( byte[] _data )
	{
		data = _data;
	}

	/**
	 * Reads the next item's value and removes the whole item from the buffer.
	 */
	public byte[] getItem() throws CryptoServerException
	{

		// Assumes a one-byte tag and a short-form length, so the value starts at offset 2; fewer
		// than two bytes, an empty buffer included, throw.
		int l_size = 2;
		int ofs = 2;

		if ( data.length < l_size )
		{
			throw new CryptoServerException( -1182728176 );
		}


		if ( data[1] >= 0 )
		{
			l_size = data[1];

		} else
		{
			// Long form: the low seven bits count the length bytes, and one to three are allowed.
			// For example, 82 01 2C means length 300 starting at offset 4.
			int nsize = data[1] & 127;
			ofs += nsize;
			if ( data.length < ofs )
			{
				throw new CryptoServerException( -1182728176 );
			}

			switch( nsize )
			{
				case 1:
					l_size =
						data[2] & 0x000000FF;
					break;

				case 2:
					l_size =
						( data[2] & 0x000000FF ) << 8 |
						data[3] & 0x000000FF;
					break;

				case 3:
					l_size =
						( data[2] & 0x000000FF ) << 16 |
						( data[3] & 0x000000FF ) << 8 |
						data[4] & 0x000000FF;
					break;

				default:
					throw new CryptoServerException( -1182728176 );

			} // switch( nsize )

		}


		if ( data.length < ofs + l_size )
		{
			throw new CryptoServerException( -1182728176 );
		}

		byte[] value = new byte[l_size];

		if ( l_size > 0 )
		{
			System.arraycopy( data, ofs, value, 0, l_size );
		}

		ofs += l_size;

		l_size = data.length - ofs;

		byte[] newData = new byte[l_size];

		if ( l_size > 0 )
		{
			System.arraycopy( data, ofs, newData, 0, l_size );
		}

		// Only the bytes after the consumed item remain.
		data = newData;

		return value;
	}

	public AsnBuffer getSEQ() throws CryptoServerException
	{
		if ( data.length == 0 || data[0] != 0x30 )
		{
			throw new CryptoServerException( -1182728176 );
		}

		return new AsnBuffer( getItem() );
	}


	public BigInteger getINT( int itemType ) throws CryptoServerException
	{
		if ( data.length == 0 || data[0] != (byte)itemType )
		{
			throw new CryptoServerException( -1182728176 );
		}

		// The value is read as an unsigned magnitude, so a leading 0x00 sign byte does not change
		// the result.
		return new BigInteger( 1, getItem() );
	}

	public byte[] getOCT() throws CryptoServerException
	{
		if ( data.length == 0 || data[0] != 0x04 )
		{
			throw new CryptoServerException( -1182728176 );
		}

		return getItem();
	}

	public byte[] getOID() throws CryptoServerException
	{
		if ( data.length == 0 || data[0] != 6 )
		{
			throw new CryptoServerException( -1182728176 );
		}

		return getItem();
	}

	/**
	 * Appends an item of the given type; the optional prefix is placed before the value.
	 */
	public void addItem( int type, byte[] prefix, byte[] value )
	{
		byte[] l_stuff = new byte[5];
		int l_size = value.length;
		if ( prefix != null )
		{
			l_size += prefix.length;    // Prefix and value have to be handled as one item
		}
		CryptoServerUtil.store_int4( l_size, l_stuff, 1 ); // Get four bytes length

		// i finds the first nonzero of the four length bytes, or 5 for length 0. Lengths up to 127
		// keep one byte, and longer ones are preceded by 0x80 plus their count, so 300 is written
		// 82 01 2C.
		int i = 1;

		for ( ; i < 5; i++ )
		{
			if ( l_stuff[i] != 0 )
			{
				break;
			}
		}

		int l_sizeLen;

		if ( i == 5 || i == 4 && l_stuff[4] > 0 )
		{
			l_sizeLen = 1;
			i = 4;
		} else
		{
			l_sizeLen = 6 - i;
			l_stuff[--i] = (byte)( l_sizeLen - 129 );
		}

		// The tag is stored just before the length header, and l_sizeLen grows to include it.
		l_stuff[--i] = (byte)type;

		l_sizeLen++;

		byte[] item = new byte[data.length + l_sizeLen + l_size];

		System.arraycopy( l_stuff, i, item, data.length, l_sizeLen );
		int ofs = l_sizeLen;

		if ( prefix != null )
		{
			System.arraycopy( prefix, 0, item, data.length + ofs, prefix.length );
			ofs += prefix.length;
		}

		System.arraycopy( value, 0, item, data.length + ofs, value.length );
		System.arraycopy( data, 0, item, 0, data.length );
		data = item;
	}

	public void addItem( int type, byte[] value )
	{
		addItem( type, null, value );
	}

	public void addINT( int itemtype, BigInteger value )
	{
		byte[] num = value.toByteArray();
		byte[] prefix;

		if ( itemtype != 2 )
		{
			prefix = null;
			// Other tags drop leading zero bytes, such as the sign byte toByteArray adds: 255
			// gives {00,FF}, which is written as FF.
			while ( num.length > 1 && num[0] == 0 )
			{
				byte[] tmp = new byte[num.length - 1];
				System.arraycopy( num, 1, tmp, 0, tmp.length );
				num = tmp;
			}
		} else if ( num[0] < 0 )
		{
			prefix = new byte[1];
			prefix[0] = 0;
		} else
		{        // This is the normal case
			prefix = null;
		}
		addItem( itemtype, prefix, num );
	}

	public void addSEQ( AsnBuffer seq )
	{
		// Embeds the other buffer's current bytes as one SEQUENCE item.
		addItem( 0x30, null, seq.data );
	}

	public byte[] getData()
	{
		return data;
	}


}
