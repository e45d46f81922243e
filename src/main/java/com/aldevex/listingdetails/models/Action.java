/*
 * Classifies a listing detail action's URL into a type once, when the action is built, and later
 * carries out the tap. Every type except external goes to the listing screen as a
 * WidgetActionEvent posted on PushEventBus; an external URL becomes an ACTION_VIEW intent.
 * ActionItem fills the title and user agent through the package-visible fields after construction.
 * The class is Parcelable, so it can travel inside the widgets that hold it.
 */
package com.aldevex.listingdetails.models;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.aldevex.events.PushEventBus;
import com.aldevex.listingdetails.events.WidgetActionEvent;

/**
 * What a tap on a listing detail action does, worked out from its URL: 2 edits the listing's
 * photos ("photoupload://<id>"), 3 opens a web page, 4 shows a PDF attachment ("pdf-view" or a
 * ".pdf" link), 7 opens the mortgage lead form ("mortgage-request-form"); any other link (tel:,
 * mailto:, ...) is type 0 and is handed to the system.
 */
public class Action implements Parcelable
{
    public static final int TYPE_EXTERNAL = 0;
    public static final int TYPE_PHOTO_UPLOAD = 2;
    public static final int TYPE_WEB_PAGE = 3;
    public static final int TYPE_ATTACHMENT = 4;
    public static final int TYPE_MORTGAGE_REQUEST_FORM = 7;

    String url;
    String title;
    String userAgent;
    boolean needsBca;
    /**
     * Fixed at construction. The parcel constructor reads it back instead of recomputing it, so an
     * action built with the "pdf-view" kind stays an attachment even when its URL has no .pdf
     * path.
     */
    int type;

    public Action(String url)
    {
        this.url = url;
        this.type = typeOf(url);
    }

    /**
     * @param kind "pdf-view" for a PDF attachment; any other kind is worked out from the URL
     */
    public Action(String kind, String url)
    {
        this.url = url;
        this.type = "pdf-view".equals(kind) ? TYPE_ATTACHMENT : typeOf(url);
    }

    /**
     * @param needsBca true when the web page needs the user's MLS credentials (e.g. launching
     *                 Matrix)
     */
    public Action(String url, String webUrl, String title, boolean needsBca)
    {
        // A non-empty webUrl takes precedence over url, and the type follows the chosen value.
        // With url "tel:..." and an http(s) webUrl, the action becomes a web page, not an external
        // link.
        this.url = !TextUtils.isEmpty(webUrl) ? webUrl : url;
        this.title = title;
        this.needsBca = needsBca;
        this.type = typeOf(this.url);
    }

    static int typeOf(String url)
    {
        if (url == null)
        {
            return TYPE_EXTERNAL;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("photoupload://"))
        {
            return TYPE_PHOTO_UPLOAD;
        }
        if (lower.equals("mortgage-request-form"))
        {
            return TYPE_MORTGAGE_REQUEST_FORM;
        }
        if (lower.startsWith("http://") || lower.startsWith("https://"))
        {
            String path = Uri.parse(url).getPath();
            if (path != null && path.toLowerCase().endsWith(".pdf"))
            {
                return TYPE_ATTACHMENT;
            }
            return TYPE_WEB_PAGE;
        }
        return TYPE_EXTERNAL;
    }

    public int getType()
    {
        return type;
    }

    public String getUrl()
    {
        return url;
    }

    public String getTitle()
    {
        return title;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public boolean needsBca()
    {
        return needsBca;
    }

    /**
     * Pages, attachments, photo editing and the lead form go to the screen that shows the listing
     * (WidgetActionEvent); other links open in the app the system picks.
     */
    public void execute(Context context)
    {
        // In-app types skip the URL check here. An empty URL is dropped only on the external path.
        if (type != TYPE_EXTERNAL)
        {
            PushEventBus.post(new WidgetActionEvent(this));
            return;
        }
        if (TextUtils.isEmpty(url))
        {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity, such as the application
        // context, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // When no installed app can handle the URL, the user sees a toast instead of the app
            // crashing.
            Toast.makeText(context, "There was an error processing the action.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here must match the Parcel constructor exactly. needsBca is written as
        // one byte, 1 for true.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(userAgent);
        dest.writeByte(needsBca ? (byte) 1 : (byte) 0);
        dest.writeInt(type);
    }

    protected Action(Parcel in)
    {
        url = in.readString();
        title = in.readString();
        userAgent = in.readString();
        needsBca = in.readByte() == 1;
        type = in.readInt();
    }

    public static final Creator<Action> CREATOR = new Creator<Action>()
    {
        @Override
        public Action createFromParcel(Parcel source)
        {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size)
        {
            return new Action[size];
        }
    };
}
