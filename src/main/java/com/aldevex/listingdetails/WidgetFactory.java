/*
 * Turns listing JSON into widget objects. buildDetails reads the top-level object's "header" and
 * "tabs" members, sends each through the private type switch and assembles a ListingDetails from
 * the results. createWidget is the entry for JSON that names its own widget kind in a "type"
 * field, resolved through WidgetType.determineType. Every widget is built from its own JSON object
 * plus the same HomeAnnotation, and the factory keeps no state besides its shared instance.
 */
package com.aldevex.listingdetails;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ActionsWidget;
import com.aldevex.listingdetails.widgets.AgentWidget;
import com.aldevex.listingdetails.widgets.ButtonActionWidget;
import com.aldevex.listingdetails.widgets.CommuteTimeWidget;
import com.aldevex.listingdetails.widgets.DetailsWidget;
import com.aldevex.listingdetails.widgets.DisclosureWidget;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.listingdetails.widgets.HistoryWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.listingdetails.widgets.MapDirectionsWidget;
import com.aldevex.listingdetails.widgets.MortgageCalcWidget;
import com.aldevex.listingdetails.widgets.OpenHouseWidget;
import com.aldevex.listingdetails.widgets.ParagraphWidget;
import com.aldevex.listingdetails.widgets.RemarksWidget;
import com.aldevex.listingdetails.widgets.RequestWidget;
import com.aldevex.listingdetails.widgets.SchoolInfoWidget;
import com.aldevex.listingdetails.widgets.WalkScoreWidget;
import com.aldevex.search.HomeAnnotation;

public class WidgetFactory {

    /**
     * Created on the first getInstance call and reused afterwards; buildDetails reaches it through
     * getInstance.
     */
    private static WidgetFactory instance;

    public static WidgetFactory getInstance() {
        if (instance == null) {
            instance = new WidgetFactory();
        }

        return instance;
    }

    /**
     * Expects an object with a "header" object and a "tabs" array; if either key is absent, get
     * returns null and the getAs call throws, so no partial result comes back.
     */
    public static ListingDetails buildDetails(JsonElement jsonElement, HomeAnnotation home) {
        WidgetFactory factory = getInstance();

        ListingDetails listingDetails = new ListingDetails();
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        //Create Header Widget
        JsonObject headerJson = jsonObject.get("header").getAsJsonObject();
        ListingDetailsWidget headerWidget = factory.createWidgetOfType(WidgetType.Header, headerJson, home);
        // The header slot is filled only when the result is a HeaderWidget; otherwise the details
        // are returned without one.
        if (headerWidget != null && headerWidget instanceof HeaderWidget) {
            HeaderWidget header = (HeaderWidget) headerWidget;
            listingDetails.setHeader(header);
        }

        //Create Tabs
        JsonArray tabsJson = jsonObject.get("tabs").getAsJsonArray();

        // Tabs are added in array order; every element must be a JSON object, and any result that
        // is not a ListingDetailsTab is dropped.
        for (int i = 0; i < tabsJson.size(); i++) {
            JsonObject tabJson = tabsJson.get(i).getAsJsonObject();
            ListingDetailsWidget tabWidget = factory.createWidgetOfType(WidgetType.Tab, tabJson, home);
            if (tabWidget != null && tabWidget instanceof ListingDetailsTab) {
                listingDetails.addTab((ListingDetailsTab) tabWidget);
            }
        }
        return listingDetails;
    }

    /**
     * Returns null when the "type" member is absent or determineType gives no match, so callers
     * must check the result; a matched type is built by the same switch buildDetails uses.
     */
    public ListingDetailsWidget createWidget(JsonObject jsonObject, HomeAnnotation home) {
        JsonPrimitive typeElement = jsonObject.getAsJsonPrimitive("type");
        if (typeElement != null) {
            String typeString = typeElement.getAsString();
            WidgetType type = WidgetType.determineType(typeString);
            if (type != null) {
                return createWidgetOfType(type, jsonObject, home);
            }
        }

        return null;
    }

    /**
     * Each case passes the same JSON and annotation to one widget constructor; a type without a
     * case falls through to null. The type must not be null, since switching on a null enum
     * throws, and createWidget checks for that before calling.
     */
    private ListingDetailsWidget createWidgetOfType(WidgetType type, JsonObject jsonObject, HomeAnnotation home) {
        switch (type) {
            case Actions:
                return new ActionsWidget(jsonObject, home);
            case Tab:
                return new ListingDetailsTab(jsonObject, home);
            case Header:
                return new HeaderWidget(jsonObject, home);
            case Agent:
                return new AgentWidget(jsonObject, home);
            case Details:
                return new DetailsWidget(jsonObject, home);
            case OpenHouse:
                return new OpenHouseWidget(jsonObject, home);
            case Remarks:
                return new RemarksWidget(jsonObject, home);
            case Paragraph:
                return new ParagraphWidget(jsonObject, home);
            case History:
                return new HistoryWidget(jsonObject, home);
            case ButtonAction:
                return new ButtonActionWidget(jsonObject, home);
            case Disclosure:
                return new DisclosureWidget(jsonObject, home);
            case Request:
                return new RequestWidget(jsonObject, home);
            case CommuteTime:
                return new CommuteTimeWidget(jsonObject, home);
            case WalkScore:
                return new WalkScoreWidget(jsonObject, home);
            case SchoolInfo:
                return new SchoolInfoWidget(jsonObject, home);
            case MortgageCalc:
                return new MortgageCalcWidget(jsonObject, home);
            case MapDirections:
                return new MapDirectionsWidget(jsonObject, home);
        }

        return null;
    }
}
