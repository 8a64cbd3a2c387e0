package nl.quanobex.telesto.webservice.api.model;

/**
 * Identifies the type of the upload option.
 * 
 *
 */
public enum PicUploadType
{
	/**
	 * Reordering these changes their ordinal() values; renaming changes name().
	 */
	HONORMAIN,
	ALL,
	PRIVATE,
	NO
}
