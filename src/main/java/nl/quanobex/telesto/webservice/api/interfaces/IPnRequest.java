/*
 * Empty marker interface implemented by PnRequest and PnRequestOld, declaring no methods.
 */
package nl.quanobex.telesto.webservice.api.interfaces;

public interface IPnRequest {

}
