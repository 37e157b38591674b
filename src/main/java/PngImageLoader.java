/*
 * Reads a PNG resource into memory and rewrites chosen palette colours before it is decoded into
 * an Image. A first pass walks the chunk headers to find the PLTE position and the total length up
 * to IEND. A second pass reads exactly that many bytes. The caller's palette array is read in
 * groups of four bytes (entry index, red, green, blue) and patched into PLTE. The chunk CRC is
 * then recomputed so the decoder accepts the changed data. If reading fails, data stays null and
 * getImage returns null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngImageLoader
{
  protected byte[] data=null;
  protected int size=0;
  protected int paletteOffset=0;
  protected int paletteLength=0;
  protected int dataOffset=0;
  protected int dataLength=0;
  
  PngImageLoader (String filename, byte[] palette, int paletteSize)
  {
    InputStream is;
    DataInputStream dis;

    try
    {
      is=filename.getClass().getResourceAsStream(filename);
      dis=new DataInputStream (is);
      size=8; // = size of PNG header magic; no check!

      // Skip the magic.
      dis.skipBytes(8);

      while (true)
	{
	  int length=dis.readInt();
	  int type=dis.readInt();
	  if (0x504C5445==type) // PLTE
	    {
	      // A chunk is laid out as length, type, data and CRC, so its data starts 8 bytes after
	      // the chunk start held in size.
	      paletteOffset=size+8;
	      paletteLength=length;
	    }
	  if (0x49444154==type) // IDAT
	    {
	      dataOffset=size+8;
	      dataLength=length;
	    }
	  // Adds the 4-byte length, 4-byte type, the data and the 4-byte CRC, so a 768-byte PLTE adds
	  // 780.
	  size+=(length+12);
	  dis.skipBytes(length+4);
	  if (0x49454E44==type) // IEND
	    {
	      break;
	    }
	}
      dis.close();

      // Get the overall size and actual contents.
      data=new byte[size];

      is=filename.getClass().getResourceAsStream(filename);
      dis=new DataInputStream (is);
      dis.readFully(data,0,size);
      dis.close();
    }
    catch (IOException e)
      {
	System.err.print("ERROR while reading PNG "+filename+":"+e+"\n");
	data=null;
      }
    catch (Exception e)
      {
	System.err.print("Error reading file: "+filename+"\n"+e+"\n"+e.getMessage()+"\n");
	data=null;
      }
    
    if ((null!=data)&&(0!=paletteOffset))
      {
	if (null!=palette)
	  {
	    for (int i=0; i<paletteSize; i++)
	      {
		int offset=i<<2;
		int entry=(0xFF&palette[offset])*3;
		// Stops at the first entry whose three bytes would fall past PLTE's data, so any later
		// entries are not applied.
		if (entry+3>paletteLength)
		  {
		    System.err.print("\nWarning: Tried setting non-existent palette entry in "+filename+"\n");
		    break;
		  }
		int loc=paletteOffset+entry;
		data[loc+0]=palette[offset+1];
		data[loc+1]=palette[offset+2];
		data[loc+2]=palette[offset+3];
	      }
	  }

	// Now, fix the CRC.
	{
	  // The PNG CRC covers type plus data, so it starts 4 bytes before the data, and the result
	  // overwrites the stored CRC that follows.
	  int crc=
	    computeCrc(data,paletteOffset-4,4+paletteLength);
	  data[paletteOffset+paletteLength+0]=(byte)(0xFF&(crc>>24));
	  data[paletteOffset+paletteLength+1]=(byte)(0xFF&(crc>>16));
	  data[paletteOffset+paletteLength+2]=(byte)(0xFF&(crc>>8));
	  data[paletteOffset+paletteLength+3]=(byte)(0xFF&(crc>>0));
	}
      }
  }

  public Image getImage ()
  {
    if (null==data) return null;
    return Image.createImage(data,0,size);
  }

  private static boolean crcReady=false;
  private static int[] crcTable=new int[256];

  public static void warmUp ()
  {
    // Does nothing.
  }
  
  /**
   * Builds the reflected CRC-32 table used by PNG, lazily on the first computeCrc call.
   */
  private static void buildCrcTable ()
  {
    for (int n=0; n<256; n++)
      {
        int c=n;
        for (int k=0; k<8; k++)
	  {
            if (1==(c&0x01))
	      c=(0xEDB88320)^((c>>>1));
            else c=(c>>>1);
	  }
        crcTable[n]=c;
      }
    crcReady=true;
  }

  private static int computeCrc (byte[] src, int offset, int length)
  {
    if (!crcReady)
      buildCrcTable();
    int crc=0xFFFFFFFF;
    int end=offset+length;
    for (int n=offset; n<end; n++)
      crc=crcTable[(crc^src[n])&0xFF]^(crc>>>8);
    return crc^0xFFFFFFFF;
  }
}
