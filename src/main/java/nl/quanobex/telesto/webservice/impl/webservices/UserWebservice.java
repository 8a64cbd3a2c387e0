/*
 * Wraps the UserInformation remote service. It reads the person returned by getMe, logs out, looks
 * up, searches or lists people, lists the caller's assets and reservations, and runs testMe. It
 * also fetches a person's floor and the language, and sets the current location. Each operation is
 * one Task.getTask call typed by its result class. Operations without inputs send null name and
 * value arrays, and both logout calls return Void tasks that carry no value.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.CategorizedAssetlList;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PersonAvailability;
import nl.quanobex.telesto.webservice.api.model.PersonList;
import nl.quanobex.telesto.webservice.api.model.ReservationList;
import nl.quanobex.telesto.webservice.api.model.SmallAssetList;
import nl.quanobex.telesto.webservice.api.model.SmallFloor;
import nl.quanobex.telesto.webservice.async.Task;

public class UserWebservice
{

    private final Context context;
    private final String webserviceName;

    public UserWebservice(Context con)
    {
        context = con;
        webserviceName = "UserInformation";
    }

    public Task<Person> getMe()
    {
        return Task.getTask(context, this.webserviceName, "getMe", null, null, Person.class);
    }

    /**
     * Sends no inputs at all, unlike logoutTwoWay, which passes a token under the name "ticket".
     */
    public Task<Void> logout()
    {
        return Task.getTask(context, this.webserviceName, "logout", null, null, Void.class);
    }

    public Task<Void> logoutTwoWay(String token)
    {
        return Task.getTask(context, this.webserviceName, "logoutTwoWay", new String[]{"ticket"}, new Object[]{token}, Void.class);
    }

    /**
     * Takes a code under "search" and reads a single Person. searchPerson below uses "searchcode"
     * and reads a PersonList instead.
     */
    public Task<Person> getPersonWithCode(String code)
    {
        return Task.getTask(context, this.webserviceName, "getPersonWithCode", new String[]
                {
                        "search"
                }, new Object[]
                {
                        code
                }, Person.class);
    }

    public Task<PersonList> getAllThePersons()
    {
        return Task.getTask(context, this.webserviceName, "getAllThePersons", null, null, PersonList.class);
    }

    public Task<PersonList> searchPerson(String aSearchString)
    {
        return Task.getTask(context, this.webserviceName, "searchPerson", new String[]
                {
                        "searchcode"
                }, new Object[]
                {
                        aSearchString
                }, PersonList.class);
    }

    /**
     * No inputs. The result is read as a SmallAssetList, while getMyCategorizedAssets below reads
     * a CategorizedAssetlList.
     */
    public Task<SmallAssetList> getMyPersonalAssets()
    {
        return Task.getTask(context, this.webserviceName, "getMyPersonalAssets", null, null,
                SmallAssetList.class);
    }

    public Task<ReservationList> getMyReservations()
    {
        return Task.getTask(context, this.webserviceName, "getMyReservations", null, null, ReservationList.class);
    }

    public Task<CategorizedAssetlList> getMyCategorizedAssets()
    {
        return Task.getTask(context, this.webserviceName, "getMyCategorizedAssets", null, null, CategorizedAssetlList.class);
    }

    public Task<Boolean> testMe()
    {
        return Task.getTask(context, this.webserviceName, "testMe", null, null, Boolean.class);
    }

    /**
     * The person goes under "person", and the result is read as a SmallFloor.
     */
    public Task<SmallFloor> getFloorOfPerson(Person person)
    {
         return Task.getTask(context, this.webserviceName, "getFloorOfPerson", new String[] {"person"}, new Object[]{person}, SmallFloor.class);
    }

    /**
     * The language comes back as a plain String result rather than a model object.
     */
    public Task<String> getLanguage()
    {
        return Task.getTask(context, this.webserviceName, "getLanguage", null, null, String.class);
    }

    /**
     * The availability object goes under "avail", and the result is read as a Boolean.
     */
    public Task<Boolean> setCurrentLocation(PersonAvailability avail)
    {
        return Task.getTask(context, this.webserviceName, "setCurrentLocation", new String[] {"avail"}, new Object[]{avail}, Boolean.class);
    }

}
