/*
 * Uploads picture data to the PicturePusher remote service for people, assets, rooms, flexible
 * workspaces and reports, plus a generic storage request. Each typed push first calls
 * isOlderVersion, which reads the server interface version from the shared WebServiceData
 * singleton. For an older server it repacks the PictureDetails into a PictureDetailsOld built from
 * the target object and the raw picture data; otherwise it sends the PictureDetails unchanged.
 * Both branches call the same operation with the same parameter name and read a Boolean result, so
 * only the payload shape differs. If the singleton holds no version yet, the new format is used.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspace;
import nl.quanobex.telesto.webservice.api.model.MaxSizeExceededException;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PictureDetails;
import nl.quanobex.telesto.webservice.api.model.PictureDetailsOld;
import nl.quanobex.telesto.webservice.api.model.PictureStorageRequest;
import nl.quanobex.telesto.webservice.api.model.ReportDetails;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.model.StringVersion;

public class PicturePusherWebservice
{

    private final Context context;
    private final String webserviceName;

    public PicturePusherWebservice(Context con)
    {
        context = con;
        webserviceName = "PicturePusher";
    }

    /**
     * aToSend and its data field must be non-null whenever the old-format branch runs, because
     * both are dereferenced there. The new-format branch passes aToSend on without reading any of
     * its fields.
     */
    public Task<Boolean> pushPictureForPerson(PictureDetails<Person> aToSend) throws MaxSizeExceededException
    {
        if (isOlderVersion())
        {
            // Only objectToSend and data.theData are carried over into the old-format object.
            PictureDetailsOld<Person> olddata = new PictureDetailsOld<Person>(aToSend.objectToSend, aToSend.data.theData);

            return Task.getTask(context, this.webserviceName, "pushPictureForPerson", new String[]
                    {
                            "persImg"
                    }, new Object[]
                    {
                            olddata
                    }, Boolean.class);
        }
        else
        {
            return Task.getTask(context, this.webserviceName, "pushPictureForPerson", new String[]
                    {
                            "persImg"
                    }, new Object[]
                    {
                            aToSend
                    }, Boolean.class);
        }
    }

    /**
     * Same version switch as the person push, with the asset payload sent under "assetImg".
     */
    public Task<Boolean> pushPictureForAsset(PictureDetails<SmallAsset> aToSend) throws MaxSizeExceededException
    {
        if (isOlderVersion())
        {
            PictureDetailsOld<SmallAsset> olddata = new PictureDetailsOld<SmallAsset>(aToSend.objectToSend, aToSend.data.theData);

            return Task.getTask(context, this.webserviceName, "pushPictureForAsset", new String[]
                    {
                            "assetImg"
                    }, new Object[]
                    {
                            olddata
                    }, Boolean.class);
        }
        else
        {
            return Task.getTask(context, this.webserviceName, "pushPictureForAsset", new String[]
                    {
                            "assetImg"
                    }, new Object[]
                    {
                            aToSend
                    }, Boolean.class);
        }
    }

    /**
     * Same version switch, with the room payload sent under "roomImg".
     */
    public Task<Boolean> pushPictureForRoom(PictureDetails<SmallRoom> aToSend) throws MaxSizeExceededException
    {
        if (isOlderVersion())
        {
            PictureDetailsOld<SmallRoom> olddata = new PictureDetailsOld<SmallRoom>(aToSend.objectToSend, aToSend.data.theData);

            return Task.getTask(context, this.webserviceName, "pushPictureForRoom", new String[]
                    {
                            "roomImg"
                    }, new Object[]
                    {
                            olddata
                    }, Boolean.class);
        }
        else
        {
            return Task.getTask(context, this.webserviceName, "pushPictureForRoom", new String[]
                    {
                            "roomImg"
                    }, new Object[]
                    {
                            aToSend
                    }, Boolean.class);
        }
    }

    /**
     * Same version switch, with the workspace payload sent under "flexImg".
     */
    public Task<Boolean> pushPictureForFlexWorkSpace(PictureDetails<FlexibleWorkspace> aToSend)
            throws MaxSizeExceededException
    {
        if (isOlderVersion())
        {
            PictureDetailsOld<FlexibleWorkspace> olddata = new PictureDetailsOld<FlexibleWorkspace>(
                    aToSend.objectToSend,
                    aToSend.data.theData);

            return Task.getTask(context, this.webserviceName, "pushPictureForFlexWorkSpace", new String[]
                    {
                            "flexImg"
                    }, new Object[]
                    {
                            olddata
                    }, Boolean.class);
        }
        else
        {
            return Task.getTask(context, this.webserviceName, "pushPictureForFlexWorkSpace", new String[]
                    {
                            "flexImg"
                    }, new Object[]
                    {
                            aToSend
                    }, Boolean.class);
        }
    }

    /**
     * Same version switch. The report payload goes under the parameter name "flexImg", the same
     * name the workspace push uses, while the operation name is pushPictureForReport.
     */
    public Task<Boolean> pushPictureForReport(PictureDetails<ReportDetails> aToSend) throws MaxSizeExceededException
    {
        if (isOlderVersion())
        {
            PictureDetailsOld<ReportDetails> olddata = new PictureDetailsOld<ReportDetails>(aToSend.objectToSend, aToSend.data.theData);

            return Task.getTask(context, this.webserviceName, "pushPictureForReport", new String[]
                    {
                            "flexImg"
                    }, new Object[]
                    {
                            olddata
                    }, Boolean.class);
        }
        else
        {
            return Task.getTask(context, this.webserviceName, "pushPictureForReport", new String[]
                    {
                            "flexImg"
                    }, new Object[]
                    {
                            aToSend
                    }, Boolean.class);
        }
    }

    /**
     * Not gated on the server version: the storage request is sent as given under "img", whatever
     * interface version the server reports.
     */
    public Task<Boolean> pushPicture(PictureStorageRequest aRequest)
    {
        return Task.getTask(context, this.webserviceName, "pushPicture", new String[]
                {
                    "img"
                }, new Object[]
                {
                    aRequest
                }, Boolean.class);
    }

    // Servers with an interface version below 2.0.0.0 receive the old picture details format
    private boolean isOlderVersion()
    {
        // Read on each push rather than cached in a field, so a version stored in WebServiceData
        // after this object was built still takes effect.
        StringVersion currentVersion = WebServiceData.getInstance().getServerInterfaceVersion();
        if (currentVersion != null && currentVersion.isOlderThan("2.0.0.0"))
        {
            return true;
        }
        return false;
    }
}
