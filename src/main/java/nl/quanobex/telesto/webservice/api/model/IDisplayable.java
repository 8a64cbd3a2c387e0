/*
 * Contract for objects that carry two InformationValue blocks, one for the head view and one for
 * list views, each readable and replaceable.
 */
package nl.quanobex.telesto.webservice.api.model;

public interface IDisplayable {
	public abstract InformationValue getHeadDisplayValues();
	public abstract InformationValue getListDisplayValues();
	public abstract void setHeadDisplayValues(InformationValue aDisplayValues);
	public abstract void setListDisplayValues(InformationValue aDisplayListValues);
}
