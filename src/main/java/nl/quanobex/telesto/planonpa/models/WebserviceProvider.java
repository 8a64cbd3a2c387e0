/*
 * Holds one shared set of webservice clients, all built from a single Context. createInstance must
 * run before getInstance is used, because getInstance returns the stored field as it is and that
 * field stays null until then. Callers then reach each service through the public final fields,
 * for example WebserviceProvider.getInstance().cadViewerWebservice. Once an instance exists, later
 * createInstance calls are ignored, so a different Context passed then never reaches the services.
 */
package nl.quanobex.telesto.planonpa.models;

import android.content.Context;

import nl.quanobex.telesto.webservice.impl.webservices.AssetReportWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.AssetWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.BurnSensorsWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.CadViewerWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.DTAPWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.DeviceRegisterWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.EditBOWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.FlexibleWorkspaceWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.FloorWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.MobileSettingsWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.PersonReportWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.PictureGrabberWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.PicturePusherWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.ReservationWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.RoomReportWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.RoomWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.ScandataWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.TaskTypeGrabberInformation;
import nl.quanobex.telesto.webservice.impl.webservices.TaskWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.ThemingWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.UserWebservice;
import nl.quanobex.telesto.webservice.impl.webservices.VersionWebservice;

/**
 * Callers cannot construct this class directly, so createInstance is the only way to obtain the
 * shared instance.
 */
public class WebserviceProvider
{
    /**
     * Stays null until the first createInstance call and then never changes.
     */
    private static WebserviceProvider instance;

    /**
     * Only the first call builds the services. A second call, even with another Context, leaves
     * the existing instance and its services as they are.
     */
    public static void createInstance(Context context)
    {
        if (instance == null)
            instance = new WebserviceProvider(context);
    }

    /**
     * Returns null if createInstance has not been called yet. Dereferencing a field on the result
     * would then throw a NullPointerException.
     */
    public static WebserviceProvider getInstance()
    {
        return instance;
    }

    /**
     * Each field is final and is assigned exactly once in the private constructor, so a service
     * object is shared for the lifetime of the instance.
     */
    public final UserWebservice userWebservice;
    public final VersionWebservice versionWebservice;
    public final PictureGrabberWebservice pictureGrabberWebservice;

    public final RoomWebservice roomWebservice;
    public final PicturePusherWebservice picturePusherWebservice;
    public final FloorWebservice floorWebservice;

    public final CadViewerWebservice cadViewerWebservice;

    public final RoomReportWebservice roomReportWebservice;
    public final AssetReportWebservice assetReportWebservice;
    public final AssetWebservice assetWebservice;
    public final TaskWebservice taskWebservice;
    public final TaskTypeGrabberInformation taskTypeGrabberInformationWebservice;
    public final PersonReportWebservice personReportWebservice;

    public final FlexibleWorkspaceWebservice flexibleWorkspaceWebservice;

    public final MobileSettingsWebservice mobileSettingsWebservice;
    public final DeviceRegisterWebservice deviceRegisterWebservice;
    public final EditBOWebservice editBOWebservice;

    public final ScandataWebservice scandataWebservice;
    public final ReservationWebservice reservationWebservice;

    public final ThemingWebservice themingWebservice;
    /**
     * The field is named otapWebservice but holds a DTAPWebservice. Search for the field name when
     * looking for its users.
     */
    public final DTAPWebservice otapWebservice;

    public final BurnSensorsWebservice burnSensorsWebservice;

    /**
     * Every service receives the same Context that was passed to the first createInstance call.
     * All of them are created eagerly, in this order, before the instance is published.
     */
    private WebserviceProvider(Context context)
    {
        userWebservice = new UserWebservice(context);
        versionWebservice = new VersionWebservice(context);
        pictureGrabberWebservice = new PictureGrabberWebservice(context);
        roomWebservice = new RoomWebservice(context);
        picturePusherWebservice = new PicturePusherWebservice(context);
        floorWebservice = new FloorWebservice(context);
        cadViewerWebservice = new CadViewerWebservice(context);
        roomReportWebservice = new RoomReportWebservice(context);
        assetReportWebservice = new AssetReportWebservice(context);
        assetWebservice = new AssetWebservice(context);
        taskWebservice = new TaskWebservice(context);
        taskTypeGrabberInformationWebservice = new TaskTypeGrabberInformation(context);
        personReportWebservice = new PersonReportWebservice(context);
        flexibleWorkspaceWebservice = new FlexibleWorkspaceWebservice(context);
        mobileSettingsWebservice = new MobileSettingsWebservice(context);
        deviceRegisterWebservice = new DeviceRegisterWebservice(context);
        editBOWebservice = new EditBOWebservice(context);
        scandataWebservice = new ScandataWebservice(context);
        reservationWebservice = new ReservationWebservice(context);
        themingWebservice = new ThemingWebservice(context);
        otapWebservice = new DTAPWebservice(context);
        burnSensorsWebservice = new BurnSensorsWebservice(context);
    }
}
