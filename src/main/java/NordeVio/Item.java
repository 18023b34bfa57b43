/*
 * Builds and searches flat item lists in which each tagged entry is a two-byte tag, a four-byte
 * length and the value, and untagged entries are raw bytes. mkItemList sizes the result in one
 * pass and fills it in a second, skipping entries with a null value. findItem walks the list
 * header by header, and getItem copies out the value of the first match, so lists to be searched
 * must hold only tagged entries.
 */
package NordeVio;

import BelraTo.CryptoServerException;
import BelraTo.CryptoServerUtil;

class Item
{
	/**
	 * ofs skips that many leading bytes of value; only the varargs mkItemList honours it.
	 */
	public Item( byte[] tag, byte[] value, int ofs )
	{
		this.tag = tag;
		this.value = value;
		this.ofs = ofs;
	}

	public Item( byte[] tag, byte[] value )
	{
		this.tag = tag;
		this.value = value;
		this.ofs = 0;
	}

	public Item( byte[] value )
	{
		this.tag = null;
		this.value = value;
		this.ofs = 0;
	}

	/**
	 * Builds an item list; each tagged item gets a 2 byte tag and a 4 byte length header.
	 */
	public static byte[] mkItemList( Item... items )
	{
		int len = 0;


		for( Item item : items )
		{
			// A null value drops the entry, tag included, so both loops must apply the same rule
			// or the computed size and the bytes written disagree.
			if ( item.value != null )
			{
				len += item.value.length - item.ofs;
				if ( item.tag != null )
				{
					len += 6;
				}
			}
		}

		byte[] result = new byte[len];
		int idx = 0;


		for( Item item : items )
		{
			if ( item.value == null )
			{
				continue;
			}

			if ( item.tag != null )
			{
				result[idx] = item.tag[0];
				result[idx + 1] = item.tag[1];
				// The stored length is the count actually copied, value.length minus ofs.
				CryptoServerUtil.store_int4( item.value.length - item.ofs, result, idx + 2 );
				idx += 2 + 4;
			}

			System.arraycopy( item.value, item.ofs, result, idx, item.value.length - item.ofs );
			idx += item.value.length - item.ofs;
		}

		return result;
	}

	public static byte[] mkItemList(
		byte[] tag1, byte[] data1,
		byte[] tag2, byte[] data2,
		byte[] tag3, byte[] data3,
		byte[] tag4, byte[] data4
	)
	{
		// Same layout as the varargs form but without offsets; pairs with null data are left out,
		// which is how the shorter overloads pad.
		int len = 0;

		if ( data1 != null )
		{
			len += data1.length;
			if ( tag1 != null )
			{
				len += 6;
			}
		}

		if ( data2 != null )
		{
			len += data2.length;
			if ( tag2 != null )
			{
				len += 6;
			}
		}

		if ( data3 != null )
		{
			len += data3.length;
			if ( tag3 != null )
			{
				len += 6;
			}
		}

		if ( data4 != null )
		{
			len += data4.length;
			if ( tag4 != null )
			{
				len += 6;
			}
		}

		byte[] result = new byte[len];
		int idx = 0;

		if ( data1 != null )
		{
			if ( tag1 != null )
			{
				result[idx] = tag1[0];
				result[idx + 1] = tag1[1];
				CryptoServerUtil.store_int4( data1.length, result, idx + 2 );
				idx += 2 + 4;
			}

			System.arraycopy( data1, 0, result, idx, data1.length );
			idx += data1.length;
		}


		if ( data2 != null )
		{
			if ( tag2 != null )
			{
				result[idx] = tag2[0];
				result[idx + 1] = tag2[1];
				CryptoServerUtil.store_int4( data2.length, result, idx + 2 );
				idx += 2 + 4;
			}

			System.arraycopy( data2, 0, result, idx, data2.length );
			idx += data2.length;
		}


		if ( data3 != null )
		{
			if ( tag3 != null )
			{
				result[idx] = tag3[0];
				result[idx + 1] = tag3[1];
				CryptoServerUtil.store_int4( data3.length, result, idx + 2 );
				idx += 2 + 4;
			}

			System.arraycopy( data3, 0, result, idx, data3.length );
			idx += data3.length;
		}

		if ( data4 != null )
		{
			if ( tag4 != null )
			{
				result[idx] = tag4[0];
				result[idx + 1] = tag4[1];
				CryptoServerUtil.store_int4( data4.length, result, idx + 2 );
				idx += 2 + 4;
			}

			System.arraycopy( data4, 0, result, idx, data4.length );
			idx += data4.length;
		}

		return result;
	}


	public static byte[] mkItemList(
		byte[] tag1, byte[] data1,
		byte[] tag2, byte[] data2,
		byte[] tag3, byte[] data3
	)
	{
		return mkItemList( tag1, data1, tag2, data2, tag3, data3, null, null );
	}

	public static byte[] mkItemList(
		byte[] tag1, byte[] data1,
		byte[] tag2, byte[] data2
	)
	{
		return mkItemList( tag1, data1, tag2, data2, null, null, null, null );
	}

	public static byte[] mkItemList(
		byte[] tag, byte[] value )
	{
		return mkItemList( tag, value, null, null, null, null, null, null );
	}

	/**
	 * Returns the value of the first item with the given tag at or after pos.
	 */
	public static byte[] getItem( byte[] tag, byte[] itemlist, int pos ) throws CryptoServerException
	{
		int itempos = findItem( tag, itemlist, pos );
		int len;
		byte[] value;

		// findItem has already checked these bounds at itempos, and they are repeated here before
		// the copy.
		if ( itemlist.length - itempos < 6 )
		{
			throw new CryptoServerException( -1182728187 );
		}

		len = CryptoServerUtil.load_int4( itemlist, itempos + 2 );

		if ( itemlist.length - itempos < 6 + len )
		{
			throw new CryptoServerException( -1182728187 );
		}

		value = new byte[len];
		System.arraycopy( itemlist, itempos + 6, value, 0, len );

		return value;
	}

	/**
	 * Returns the position of the first item with the given tag at or after pos.
	 */
	public static int findItem( byte[] tag, byte[] itemlist, int pos ) throws CryptoServerException
	{
		int len;

		while ( pos < itemlist.length )
		{
			// Every step needs a full six-byte header and the whole value inside the list, or an
			// error is thrown even before the wanted tag is reached.
			if ( itemlist.length - pos < 6 )
			{
				throw new CryptoServerException( -1182728187 );
			}

			len = CryptoServerUtil.load_int4( itemlist, pos + 2 );

			if ( itemlist.length - pos < 6 + len )
			{
				throw new CryptoServerException( -1182728187 );
			}

			// Only the first two tag bytes are compared.
			if ( itemlist[pos] == tag[0] && itemlist[pos + 1] == tag[1] )
			{
				return pos;
			}

			// Skips the header and the value, so a tag 00 01 with length 3 moves pos by 9.
			pos += 6 + len;
		}

		// Reaching the end without a match raises a different error from a truncated list.
		throw new CryptoServerException( -1182728174 );
	}

	public byte[] tag;
	public byte[] value;
	public int ofs;
}
