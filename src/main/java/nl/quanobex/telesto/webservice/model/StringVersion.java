package nl.quanobex.telesto.webservice.model;

/**
 * A version of the form "major.minor.build.hotfix", compared numerically part by part.
 * <p>
 * Missing parts count as 0 and a part that does not start with digits counts as 0 as well, so
 * any text, including null, gives a version without throwing. "1.1.10.0" is newer than
 * "1.1.9.0".
 */
public class StringVersion {

	/**
	 * Number of parts that take part in a comparison.
	 */
	private static final int PARTS = 4;

	/**
	 * The text this version was made from, as given (may be null).
	 */
	public final String version;

	/**
	 * The second part, e.g. 1 for "1.1.8.0".
	 */
	public final int minor;

	/**
	 * The fourth part, e.g. 20 for "1.0.0.20".
	 */
	public final int hotfix;

	private final int[] parts;

	/**
	 * Creates a version from its text.
	 *
	 * @param aVersion the version text, such as "1.1.9.0"; may be null or not numeric
	 */
	public StringVersion(String aVersion) {
		version = aVersion;
		parts = parse(aVersion);
		minor = parts[1];
		hotfix = parts[3];
	}

	/**
	 * Tells whether this version comes before the given one. Equal versions are not older.
	 *
	 * @param aVersion the version to compare with, such as "1.1.9.0"
	 * @return true if this version is lower than aVersion
	 */
	public boolean isOlderThan(String aVersion) {
		final int[] other = parse(aVersion);
		for (int i = 0; i < PARTS; i++) {
			if (parts[i] != other[i]) {
				return parts[i] < other[i];
			}
		}
		return false;
	}

	/**
	 * Splits the text on dots and reads the leading digits of the first four parts.
	 */
	private static int[] parse(String aVersion) {
		final int[] result = new int[PARTS];
		if (aVersion == null) {
			return result;
		}

		final String[] split = aVersion.trim().split("\\.");
		for (int i = 0; i < PARTS && i < split.length; i++) {
			final String part = split[i].trim();
			int end = 0;
			while (end < part.length() && Character.isDigit(part.charAt(end))) {
				end++;
			}
			if (end > 0) {
				try {
					result[i] = Integer.parseInt(part.substring(0, end));
				} catch (NumberFormatException e) {
					// Too many digits for an int.
					result[i] = Integer.MAX_VALUE;
				}
			}
		}
		return result;
	}
}
