package nl.quanobex.telesto.webservice.api.interfaces;

/**
 * Interface that collects information about the data that is received and send.
 *
 */
public interface IDataSenderReporter {

   /**
    * The reported amount is an int, so a single report cannot exceed Integer.MAX_VALUE bytes.
    */
   public abstract void amountOfBytesReceived(int aAmount);
   public abstract void amountOfBytesSend(int aAmount);
}
