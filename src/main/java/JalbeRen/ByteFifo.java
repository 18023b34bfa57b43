package JalbeRen;

/**
 * Simple first-in first-out byte buffer.
 */
public class ByteFifo
{   
    private byte[] buff = new byte[0];
    private int size = 0;
    private boolean isRef = false;

    /**
     * Appends data; a whole array put into an empty fifo is referenced, not copied.
     */
    public void put(byte[] data, int ofs, int len)
    {
	// The array is referenced only when the fifo is empty, ofs is 0 and len covers all of data.
	// Until a copy is made, the caller's later writes to data show through.
	if( buff.length != 0 && size != 0 || ofs != 0 || data.length != len )
	{
            if (len > 0)
            {
		expand(len);
		System.arraycopy(data,ofs,buff,size,len);
		size += len;
		isRef = false;
            }
	}
	else
	{
            buff = data;
            size = len;
            isRef = true;
	}
    }

    /**
     * Makes room for cnt more bytes and ensures the buffer is owned.
     */
    public void expand(int cnt)
    {
	if( buff.length == 0 )
	{
            size = 0;
            buff = new byte[cnt];
            isRef = false;
	}
	// Grows to exactly size + cnt, so every append past capacity copies the buffer.
	if( size + cnt > buff.length )
	{
            byte[] newbuff = new byte[size + cnt];
            System.arraycopy(buff,0,newbuff,0,buff.length);
            buff = newbuff;
	}
	else if( isRef )
	{
            // A referenced array is cloned before writing, so the caller's array is left
            // unchanged.
            buff = buff.clone();
	}
	isRef = false;
    }

    public void fill(byte value, int cnt)
    {
	expand(cnt);
	while ( cnt > 0 )
	{
            buff[size++] = value;
            cnt--;
	}
    }

    public void put(byte[] data)
    {
	put(data,0,data.length);
    }

    /**
     * Removes and returns up to cnt bytes from the front.
     */
    public byte[] get(int cnt)
    {
	byte[] newbuff;

	// Asking for more than is held returns only what is held.
	if( cnt > size )
	{
            cnt = size;
	}
	// Taking everything hands out buff itself, which may be the caller's own array.
	if ( cnt == buff.length )
	{
            newbuff = buff;
            buff = new byte[0];
            size = 0;
	}
	else
	{
            size -= cnt;
            newbuff = new byte[cnt];
            System.arraycopy(buff,0,newbuff,0,cnt);
            if( size > 0 )
            {
		// Clone before shifting, so a referenced array is left untouched.
		if( isRef )
		{
                    buff = buff.clone();
		}
		System.arraycopy(buff,cnt,buff,0,size);
            }
	}
	isRef = false;
	return newbuff;
    }

    public int getSize()
    {
	return size;
    }
}
