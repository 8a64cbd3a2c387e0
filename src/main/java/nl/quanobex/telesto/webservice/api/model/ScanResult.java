package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Immutable scanned code. hash is a CRC32 over SALT, the decimal type and the code.
 */
public final class ScanResult {

	@Expose
	@SerializedName("hash")
	@Since(1.0)
	public final long hash;
	
	@Expose
	@SerializedName("type")
	@Since(1.0)
	public final short type;
	
	@Expose
	@SerializedName("code")
	@Since(1.0)
	public final String code;
	
	/**
	 * Used by both encode and decode. Changing it makes every existing encoded string fail the
	 * checksum.
	 */
	private static final String SALT = "Telesto";
	
	private ScanResult() {
		super();
		
		// making GSON happy.
		this.hash = 0;
		this.type = 0;
		this.code = null;
	}
	
	/**
	 * Constructs a new instance
	 * @param aHash the checksum
	 * @param aType the type of the code
	 * @param aCode the object's code
	 */
	private ScanResult(long aHash, short aType, String aCode) {
		super();
		
		this.hash = aHash;
		this.type = (short) aType;
		this.code = aCode;
	}
	
	/**
	 * Returns a new 'encoded' instance from the string as it has been decoded by the application.
	 * <p>
	 * The string InputString must have the following format:
	 * <ul>
	 * <li>Hash Code (length: 8 or 16; hex)</li>
	 * <li>Type Code (length: 4; hex)</li>
	 * <li>Object Code {variable}</li>
	 * </ul>
	 * Returns null if the string is too short, malformed or fails the checksum.
	 */
	public static ScanResult decode(String inputString) {
		// 12 is the minimum of an 8-character hex hash plus a 4-character hex type. A null input
		// throws here, outside the try.
		if (inputString.length() < (8 + 4)) {
			return null;
		}
		
		try {
			int iHashSize = 16;
			// Old format?
			if (inputString.startsWith("00000000") == false) {
				iHashSize = 8;
			}
			
			long hash = Long.parseLong(inputString.substring(0, iHashSize), 16);
		    // Four hex digits parse only up to 7FFF. Larger types throw and decode returns null.
		    short typeCode = Short.parseShort(inputString.substring(iHashSize, iHashSize+4), 16);
		    String code = inputString.substring(iHashSize+4);
	
		    StringBuilder sb = new StringBuilder();
		    long ccc = hash;
		    String code2 = code;
		    sb.append(ScanResult.SALT);
		    // The type is appended in decimal, matching encode. Type 3 and code "R1" give the
		    // checksummed text "Telesto3R1".
		    sb.append(typeCode);
		    sb.append(code2);
		    if (isValid(ccc, sb.toString().getBytes()) == false) {
		    	return null;
		    }
		    
			return new ScanResult(hash, typeCode, code);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a new instance initialized with the provided parameters.
	 * 
	 * @param type The type of the {@code ScanResult}
	 * @param code The code of this {@code ScanResult}
	 */
	public static ScanResult encode(final short type, final String code) {
		// getBytes uses the platform default charset. Encode and decode must run with the same one
		// for non-ASCII codes to verify.
		return new ScanResult(getHashCode((ScanResult.SALT + type + code).getBytes()), type, code);
	}
	
	/**
	 * Returns this object encoded as a String value.
	 */
	public String getEncodedString() {
		// 8 bytes of hash plus 2 bytes of type, big-endian, giving 20 hex characters.
		byte[] bytes = ByteBuffer.allocate(10).putLong(this.hash).putShort(this.type).array();
		StringBuilder sb = new StringBuilder(bytes.length * 2);
	    for(int i = 0; i < bytes.length; i++) {
	      sb.append(String.format("%02x", new Byte(bytes[i])).toUpperCase());
	    }
	    
	    // Drops the upper four hash bytes, which are always zero for a CRC32. Hash 0x1A2B3C4D,
	    // type 3, code "R1" give "1A2B3C4D0003R1".
	    String newString = sb.toString().substring(8);
	    newString += this.code;
	    
	    return newString;
	}
	
	@Override
	public String toString() {
		return String.format("hash: %s, qrCode { type: %s, code: %s }", hash, type, code);
	}
	
	private static long getHashCode(byte[] aBytes) {
		CRC32 crc = new CRC32();
		crc.update(aBytes);
		return crc.getValue();
	}
	
	private static boolean isValid(final long aChecksum, final byte[] aBytes) {
		return aChecksum == getHashCode(aBytes);
	}
}
