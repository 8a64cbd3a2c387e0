package nl.quanobex.telesto.webservice.api.model;

/**
 * Public enumeration that contains the possible action comment types. 
 */
public enum ActionCommentType
{
   /**
    * Members are written by name, so renaming one changes the value on the wire.
    */
   FORCED,
   OPTIONAL,
   NOTAVAILABLE;
}
