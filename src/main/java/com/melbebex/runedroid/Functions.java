package com.melbebex.runedroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Functions {

	  private static final int BUFFER_IO_SIZE = 8000;

	// this will be used for getting html source of certain item/web sites

	   public static String getWebSource(String sURL, Boolean bReplaceUnsupportedChars) throws ClientProtocolException, IOException, URISyntaxException {

		 URI uri = new URI(sURL);

			HttpClient httpclient = new DefaultHttpClient();
			// Prepare a request object
			HttpContext localContext = new BasicHttpContext();
			HttpGet httpget = new HttpGet(uri);

			// Execute the request
			HttpResponse response;

				response = httpclient.execute(httpget, localContext);
				// Get hold of the response entity
				 ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			      // The whole response body is held in memory before any conversion.
			      response.getEntity().writeTo(ostream);
			      httpclient.getConnectionManager().shutdown();


			  // Jagex rss feed uses unsupported characters. let's replace them to prevent any problems.
			  // ffffff96, dash. ffffff92 and ffffff91, single quotes.
			  // ffffff93 and ffffff94, double quotes.
			  // fffffff6, o with umlaut.
			  if (bReplaceUnsupportedChars == true)
			  {
			  byte[] oArray = ostream.toByteArray();
			  String sCurHex;
		    for (int i = 0; i < oArray.length; i++)
		    {
		    	// Bytes are signed, so toHexString sign-extends them: byte 0x96 is -106 and prints
		    	// as "ffffff96". Only bytes from 0x80 upward take this eight-digit form, which is
		    	// the form the comparisons below expect.
		    	sCurHex = Integer.toHexString(oArray[i]).toString();
		    	if (sCurHex.equals("ffffff96") == true)
		    	{
		    		// Each replacement is a single ASCII byte, so the array length and byte
		    		// positions stay unchanged.
		    		oArray[i] = "-".getBytes()[0];
		    	}
		    	else if (sCurHex.equals("ffffff92") == true || sCurHex.equals("ffffff91") == true)
		    	{
		    		oArray[i] = "'".getBytes()[0];
		    	}
		    	else if (sCurHex.equals("ffffff93") == true || sCurHex.equals("ffffff94") == true)
		    	{
		    		oArray[i] = "\"".getBytes()[0];
		    	}
		    	else if (sCurHex.equals("fffffff6") == true)
		    	{
		    		oArray[i] = "o".getBytes()[0];
		    	}
		    }

			  ostream.close();
			  // Decodes with the platform default charset, unlike the UTF-8 branch below.
			  return new String(oArray);

			  }
			  else
			  {
				  ostream.close();
				  // Closing a ByteArrayOutputStream has no effect, so it can still be read
				  // afterwards.
				  return ostream.toString("UTF-8");
			  }

}

	    public static String md5(String string) {
	        String hash = null;
	        try {
	            MessageDigest digest = MessageDigest.getInstance("MD5");

				// getBytes uses the platform default charset, so non-ASCII input hashes according
				// to the device default.
				byte[] array = digest.digest(string.getBytes());
				StringBuffer hashString = new StringBuffer();
				for (int i = 0; i < array.length; ++i) {
					// ORing with 0x100 forces three hex digits, so substring(1,3) keeps a leading
					// zero: 0x0A becomes "10a" and then "0a". The result is 32 lowercase hex
					// digits.
					hashString.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
				}

				hash = hashString.toString();
	        } catch (NoSuchAlgorithmException e) {
	        }
	        // Null when MD5 is unavailable.
	        return hash;
	    }


	public static String StringBetween(String sString, String sStart, String sEnd)
	{
	// Uses the last occurrence of sStart. The result is empty when sStart is missing, or when
	// sEnd is missing after it or directly follows it.
	int iStartFound = sString.lastIndexOf(sStart);
	int iStartIndex = iStartFound + sStart.length();
	int iEndIndex = sString.indexOf(sEnd, iStartIndex);
	String sReturn = "";
	if (iStartFound != -1 && iEndIndex > iStartIndex)
	{
	sReturn = sString.substring(iStartIndex, iEndIndex);
	}

	return sReturn;
	}

	public static String StripNumberSeparators(String sVar)
	{
	String sFixedVar = sVar.replaceAll(",", "").replaceAll("\\.", "").replaceAll(" ", "");
	return sFixedVar;
	}

	public static boolean isParsableToInt(String sValue)
	{
	    boolean bReturn = false;
	    try
	    {
	        // Also false for null, which parseInt rejects with NumberFormatException, and for
	        // values outside the int range.
	        Integer.parseInt(sValue);
	        bReturn = true;
	    }
	    catch(NumberFormatException nfe){}
	    return bReturn;
	}


	public static Bitmap loadImageFromUrl(String url) {
	    Bitmap b = null;
	    try {
	      BufferedInputStream bis = new BufferedInputStream(new URL(url).openStream(), BUFFER_IO_SIZE);
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();

	      BufferedOutputStream bos = new BufferedOutputStream(baos, BUFFER_IO_SIZE);
	      copy(bis, bos);
	      bis.close();
	      // The buffered stream can hold up to BUFFER_IO_SIZE bytes, so it must be flushed before
	      // baos is read.
	      bos.flush();

	      // Null on any IOException, and null when the bytes are not a decodable image.
	      b = BitmapFactory.decodeByteArray(baos.toByteArray(),0, baos.size());
	    } catch (IOException e) {

	    }

	    return b;

	  }

	  private static void copy(InputStream in, OutputStream out) throws IOException {
	    byte[] buf = new byte[256];
	    int l = 0;
	    while (true) {
	      l = in.read(buf);
	      // read returns -1 only at end of stream; a count of 0 just writes nothing. Neither
	      // stream is closed here.
	      if (l < 0) break;
	      out.write(buf, 0, l);
	    }
	  }

	  public static void deleteFiles(String path) {

	      File file = new File(path);

	      if (file.exists()) {
	          String[] deleteCmd = {"rm", "-r", path};
	          Runtime runtime = Runtime.getRuntime();
	          try {
	              // Waits for rm, so a new download is not deleted with the old files. Failures are not reported.
	              runtime.exec(deleteCmd).waitFor();
	          } catch (Exception e) {

	          }
	      }
	  }

	  public static String encodeURL( String url ) {
		    try {
		        // Reserved characters such as '/' and ':' are encoded too, so the result fits a
		        // query value, not a whole URL. If encoding fails, the input is returned
		        // unchanged.
		        url = URLEncoder.encode(url, "UTF-8");
		    } catch (UnsupportedEncodingException e) {
		        System.err.println(e);
		    }
		    return url;
		}

	  // Trims transparent borders from the bitmap.

	  public static Bitmap cropTransFromBitmap(Bitmap image) {

		  // First content column and row (-1 until found); x2 and y2 are the edges just past the
		  // last ones (0 until found).
		  int x1 = -1;
		  int x2 = 0;

		  int y1 = -1;
		  int y2 = 0;

		  if (image != null) {

		  // Top left outer

			  for (int x = 0; x < image.getWidth(); x++)
			  {
				  for (int y = 0; y < image.getHeight(); y++)
				  {
					  // A pixel value of 0 is fully transparent black; any other value counts as
					  // content.
					  if (image.getPixel(x, y) != 0)
					  {
						  x1 = x;
						  break;
					  }
				  }

				  if (x1 != -1)
				  {
					  break;
				  }
			  }

		  // Top right outer


		  for (int x = image.getWidth()-1; x >= 0; x--)
		  {
			  for (int y = 0; y < image.getHeight(); y++)
			  {
				  if (image.getPixel(x, y) != 0)
				  {
					  x2 = x + 1;
					  break;
				  }
			  }

			  if (x2 != 0)
			  {
				  break;
			  }
		  }

		  // Y1 search

		  for (int y = 0; y < image.getHeight(); y++)
		  {
			  for (int x = 0; x < image.getWidth(); x++)
			  {
				  if (image.getPixel(x, y) != 0)
				  {
					  y1 = y;
					  break;
				  }
			  }

			  if (y1 != -1)
			  {
				  break;
			  }
		  }

		  // Y2 search


		  for (int y = image.getHeight()-1; y >= 0; y--)
		  {
			  for (int x = 0; x < image.getWidth(); x++)
			  {
				  if (image.getPixel(x, y) != 0)
				  {
					  y2 = y + 1;
					  break;
				  }
			  }

			  if (y2 != 0)
			  {
				  break;
			  }
		  }

		  // test for bad values, avoid IllegalArgumentException crossing the bitmap's bounds:

		  if (y2 > image.getHeight())
		  {
			  // createBitmap(source, x, y, width, height) needs x + width and y + height, here x2
			  // and y2, to stay within the source, so on overflow the full height is used.
			  y1 = 0;
			  y2 = image.getHeight();
			 Log.i("Trim Trans Pixels", "Error in y1 + y2");
		  }

		  if (x2 > image.getWidth())
		  {
			  x1 = 0;
			  x2 = image.getWidth();
			  Log.i("Trim Trans Pixels", "Error in x1 + x2");
		  }

		  // these values can not be zero, soo...
		  if (x2 == 0)
		  {
			  // Zero means no content column was found scanning from the right, so the full width
			  // is kept.
			  x1 = 0;
			  x2 = image.getWidth();
		  }

		  if (y2 == 0)
		  {
			  y1 = 0;
			  y2 = image.getHeight();
		  }

		  return Bitmap.createBitmap(image, x1, y1, x2 - x1, y2 - y1);
	    }
		else
		  {
		// Null only when image is null.
		return null;
		  }
		}

	  public static Bitmap downloadImage(String fileUrl){
		     URL myFileUrl =null;
		     Bitmap rBitmap = null;
		          try {
		               myFileUrl= new URL(fileUrl);
		          } catch (MalformedURLException e) {

		              e.printStackTrace();
		          }
		     HttpURLConnection conn = null;
		       try {
		         conn= (HttpURLConnection)myFileUrl.openConnection();
		         conn.setDoInput(true);
		         conn.connect();
		         InputStream is = conn.getInputStream();
		         // decodeStream returns null when the data is not an image; an IOException also
		         // leaves the result null.
		         rBitmap= BitmapFactory.decodeStream(is);
		         is.close();
		       } catch (IOException e)
		       {
		             e.printStackTrace();
		       } finally {
		             // Released whether or not the download worked
		             if (conn != null)
		                 conn.disconnect();
		       }


		      return rBitmap;
		}
}
