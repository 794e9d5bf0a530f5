/*
 * Turns a Dive into shareable text in three shapes: one CSV header line, one CSV data row, or a
 * plain-text message at one of three detail levels. Each public method reads the unit-system
 * preference itself and picks metric or imperial output from it, so a preference change affects
 * the next call. Values are kept in metric in the Dive, and UnitConverter.fromMetrics converts
 * them only for imperial output. The long plain-text message is built by chaining the private
 * section builders in a fixed order, each returning its own newline-terminated block.
 */
package com.taltara.divelog.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Dive;

public class TextExporter {

    /**
     * Values accepted by diveAsPlainText's messageFormat; each one picks a localized template with
     * more fields than the last, and the long form appends every section builder.
     */
    public static final int SHARE_MESSAGE_FORMAT_VERY_SHORT = 0x0;
    public static final int SHARE_MESSAGE_FORMAT_SHORT = 0x1;
    public static final int SHARE_MESSAGE_FORMAT_LONG = 0x2;

    /**
     * Used for both preferences and resources. Every method depends on it, so it must be able to
     * reach the app's string and array resources.
     */
    private Context context;

    public TextExporter(Context context) {
        this.context = context;
    }

    /**
     * Returns a fixed localized header string chosen only by unit system, so its column order must
     * be kept in step with the fields diveAsCsv writes. The separator argument is not applied to
     * the header text.
     */
    public String diveAsCsvHeader(String csvSplitBy) {
        // retrieve unit system preferences
        SharedPreferences prefs = this.context.getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE);
        // Any stored value other than IMPERIAL_UNITS, including a missing key, which defaults to
        // METRIC_UNITS, takes the metric header.
        int unitSystem = prefs.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);

        String exportHeader;
        if (unitSystem == UnitConverter.IMPERIAL_UNITS)
            exportHeader = this.context.getText(R.string.csv_export_header_imperial).toString();
        else
            exportHeader = this.context.getText(R.string.csv_export_header_metric).toString();

        return exportHeader;
    }

    /**
     * Writes one row in the same column order as the header: country, site, year, month, day,
     * time, bottom time, max depth, bottom temperature, visibility and the dive types. Free-text
     * fields are wrapped in double quotes so a separator inside them does not split the column.
     */
    public String diveAsCsv(Dive dive, String csvSplitBy) {

        // retrieve unit system preferences
        SharedPreferences prefs = this.context.getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE);
        int unitSystem = prefs.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);

        StringBuilder sb = new StringBuilder();
        sb.append("\"").append(dive.getCountry()).append("\"").append(csvSplitBy);
        sb.append("\"").append(dive.getSite()).append("\"").append(csvSplitBy);
        sb.append(dive.getDateYear()).append(csvSplitBy);
        // The stored month is written plus one, so a stored 0 exports as 1.
        sb.append(dive.getDateMonth() + 1).append(csvSplitBy);
        sb.append(dive.getDateDayOfMonth()).append(csvSplitBy);
        sb.append(dive.getTimeString()).append(csvSplitBy);
        sb.append(dive.getBottomTime()).append(csvSplitBy);
        double maxDepth, bottomTemp, visibility;

        // Imperial values are rounded to 0 places, so a 10 m depth becomes 10 × 3.28083 = 32.8083,
        // which rounds to 33.0. Metric values are written exactly as stored, without rounding.
        if (unitSystem == UnitConverter.IMPERIAL_UNITS) {
            maxDepth = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, dive.getMaxDepth(), 0);
            bottomTemp = UnitConverter.fromMetrics(unitSystem, UnitConverter.TEMPERATURE, dive.getBottomTemp(), 0);
            visibility = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, dive.getVisibility(), 0);
        } else {
            maxDepth = dive.getMaxDepth();
            bottomTemp = dive.getBottomTemp();
            visibility = dive.getVisibility();
        }

        sb.append(maxDepth).append(csvSplitBy);
        sb.append(bottomTemp).append(csvSplitBy);
        sb.append(visibility).append(csvSplitBy);
        // The types are passed without their label so the cell holds only the comma-joined names,
        // for example "A, C" inside quotes. That comma is kept inside the quoted cell.
        sb.append("\"").append(diveTypesAsText(dive, false)).append("\"");

        return sb.toString();
    }

    /**
     * Builds a human-readable message in the requested format, and returns an empty string for any
     * format value other than the three constants. The unit system read here is passed on to the
     * section builders that need it, so all sections of one message use the same units.
     */
    public String diveAsPlainText(Dive dive, int messageFormat) {

        // retrieve unit system preferences
        SharedPreferences prefs = this.context.getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE);
        int unitSystem = prefs.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);

        String maxDepthSpec, bottomTempSpec, visibilitySpec;
        // Bottom time is always shown in minutes whatever the unit system, so it is formatted once
        // before the branch.
        String bottomTimeSpec = String.format(this.context.getText(R.string.format_minutes).toString(), (double) dive.getBottomTime());
        double maxDepth, bottomTemp, visibility;

        if (unitSystem == UnitConverter.IMPERIAL_UNITS) {
            // Unlike the CSV row, plain text keeps 8 decimal places after conversion and leaves
            // how many digits are shown to the localized format strings.
            maxDepth = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, dive.getMaxDepth(), 8);
            maxDepthSpec = String.format(this.context.getText(R.string.format_feet).toString(), maxDepth);
            bottomTemp = UnitConverter.fromMetrics(unitSystem, UnitConverter.TEMPERATURE, dive.getBottomTemp(), 8);
            bottomTempSpec = String.format(this.context.getText(R.string.format_temp_f).toString(), bottomTemp);
            visibility = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, dive.getVisibility(), 8);
            visibilitySpec = String.format(this.context.getText(R.string.format_feet).toString(), visibility);

        } else {
            maxDepth = dive.getMaxDepth();
            maxDepthSpec = String.format(this.context.getText(R.string.format_meters).toString(), maxDepth);
            bottomTemp = dive.getBottomTemp();
            bottomTempSpec = String.format(this.context.getText(R.string.format_temp_c).toString(), bottomTemp);
            visibility = dive.getVisibility();
            visibilitySpec = String.format(this.context.getText(R.string.format_meters).toString(), visibility);
        }

        StringBuilder sb = new StringBuilder();
        // The very short and short templates take the same first six arguments in the same order.
        // The short one adds bottom temperature and visibility, so the resource placeholders must
        // match this argument order.
        switch (messageFormat) {
            case SHARE_MESSAGE_FORMAT_VERY_SHORT:
                sb.append(String.format(this.context.getText(R.string.share_dive_very_short_msg).toString(),
                        dive.getDateString(this.context.getText(R.string.format_date).toString()),
                        dive.getSite(), dive.getCountry(), dive.getTimeString(), maxDepthSpec,
                        bottomTimeSpec));
                break;
            case SHARE_MESSAGE_FORMAT_SHORT:
                sb.append(String.format(this.context.getText(R.string.share_dive_short_msg).toString(),
                        dive.getDateString(this.context.getText(R.string.format_date).toString()),
                        dive.getSite(), dive.getCountry(), dive.getTimeString(), maxDepthSpec,
                        bottomTimeSpec, bottomTempSpec, visibilitySpec));
                break;
            case SHARE_MESSAGE_FORMAT_LONG:
                // The long template takes site, country and date in a different order from the
                // other two. The appended sections follow it, each separated by an extra newline
                // on top of the newline each section already ends with.
                sb.append(String.format(this.context.getText(R.string.share_dive_long_msg).toString(),
                        dive.getSite(), dive.getCountry(),
                        dive.getDateString(this.context.getText(R.string.format_date).toString()))).append("\n");
                sb.append(diveLocationAsText(dive)).append("\n");
                sb.append(diveTypesAsText(dive, true)).append("\n");
                sb.append(diveRatingAsText(dive)).append("\n");
                sb.append(diveDetailsAsText(dive)).append("\n");
                sb.append(diveDiversAsText(dive)).append("\n");
                sb.append(diveScubaTypeAndGasMixtureAsText(dive, unitSystem)).append("\n");
                sb.append(diveProfileAsText(dive, unitSystem)).append("\n");
                sb.append(diveCharacteristicsAsText(dive, unitSystem)).append("\n");
                sb.append(diveGearAsText(dive)).append("\n");
                break;
            default:
                // Do nothing
                break;
        }
        return sb.toString();
    }

    /**
     * Lists site, country, coordinates, date and time, each on its own labelled line under a
     * section header.
     */
    private String diveLocationAsText(Dive dive) {
        String locationHdrText = String.format("%s\n", this.context.getText(R.string.lt_dive_editor_location_hdr));
        locationHdrText += String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_site_hdr), dive.getSite());
        locationHdrText += String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_country_hdr), dive.getCountry());
        // %8f pads to a width of 8 with the default six decimals, so a latitude of 32.1 prints as
        // "32.100000".
        locationHdrText += String.format("%s %8f, %8f\n", this.context.getText(R.string.lt_dive_editor_coordinates_hdr),
                dive.getLat(), dive.getLon());
        locationHdrText += String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_date_hdr),
                dive.getDateString(this.context.getText(R.string.format_date).toString()));
        locationHdrText += String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_time_hdr), dive.getTimeString());
        return locationHdrText;
    }

    /**
     * Joins the labels of every dive type whose bit is set. The bit at index i corresponds to
     * entry i of the resource array, and bits beyond the array's length are ignored.
     */
    private String diveTypesAsText(Dive dive, boolean prefixLabel) {
        StringBuilder sb = new StringBuilder();
        // Retrieve the choice labels
        String[] typeText = this.context.getResources().getStringArray(R.array.dive_type_options);

        if (prefixLabel)
            sb.append(String.format("%s ", this.context.getText(R.string.lt_dive_editor_types_hdr)));

        // Walks the bits from lowest to highest. A dive type of 5 (binary 101) selects the first
        // and third labels, giving "first, third". A value of 0 yields only the optional prefix.
        int bitmask = 1; // Start with first bit
        boolean isFirstValue = true;
        for (int i = 0; i < typeText.length; i++) {
            // The flag keeps a separator from being written before the first matched label.
            if ((dive.getDiveType() & bitmask) > 0) {
                if (!isFirstValue)
                    sb.append(", ");
                sb.append(typeText[i]);
                isFirstValue = false;
            }
            bitmask = bitmask << 1;
        }
        return sb.toString();
    }

    /**
     * Uses the stored rating directly as an index into the rating labels, so the stored values and
     * the array order must stay aligned.
     */
    private String diveRatingAsText(Dive dive) {
        // Retrieve the rating text from resources
        String[] ratingsText = this.context.getResources().getStringArray(R.array.dive_rating_options);
        String ratingHdrText = "";
        ratingHdrText += String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_rating_hdr),
                ratingsText[dive.getDiveRating()]);
        return ratingHdrText;
    }

    /**
     * The free-text details are written as stored, on the line after the header.
     */
    private String diveDetailsAsText(Dive dive) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s\n", this.context.getText(R.string.lt_dive_editor_details_hdr)));
        sb.append(dive.getDetails()).append("\n");
        return sb.toString();
    }

    /**
     * Writes buddy, guide and instructor names, one labelled line each, under a divers header.
     */
    private String diveDiversAsText(Dive dive) {
        String diversHdrText = String.format("%s\n", this.context.getText(R.string.lt_dive_editor_divers_hdr));
        diversHdrText += String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_buddy_hdr),
                dive.getBuddyName());
        diversHdrText += String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_guide_hdr),
                dive.getGuideName());
        diversHdrText += String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_instructor_hdr),
                dive.getInstructorName());
        return diversHdrText;
    }

    /**
     * Writes the scuba type, the start and end pressures in psi or bar, and then gas-mix lines
     * that depend on the scuba type option. As in diveRatingAsText, the option doubles as the
     * index into the scuba type labels.
     */
    private String diveScubaTypeAndGasMixtureAsText(Dive dive, int unitSystem) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s\n", this.context.getText(R.string.lt_dive_editor_airmixture_hdr)));
        // Retrieve the Scuba type text from resources
        String[] scubaTypeText = this.context.getResources().getStringArray(R.array.scuba_type_options);
        sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_scuba_type_hdr),
                scubaTypeText[dive.getScubaTypeOption()]));
        double pressureStart, pressureEnd;
        if (unitSystem == UnitConverter.IMPERIAL_UNITS) {
            pressureStart = UnitConverter.fromMetrics(unitSystem, UnitConverter.PRESSURE, dive.getPressureStart(), 8);
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_pressure_start_hdr),
                    String.format(this.context.getText(R.string.format_pressure_psi).toString(), pressureStart)));
            pressureEnd = UnitConverter.fromMetrics(unitSystem, UnitConverter.PRESSURE, dive.getPressureEnd(), 8);
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_pressure_end_hdr),
                    String.format(this.context.getText(R.string.format_pressure_psi).toString(), pressureEnd)));
        } else {
            pressureStart = dive.getPressureStart();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_pressure_start_hdr),
                    String.format(this.context.getText(R.string.format_pressure_bar).toString(), pressureStart)));
            pressureEnd = dive.getPressureEnd();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_pressure_end_hdr),
                    String.format(this.context.getText(R.string.format_pressure_bar).toString(), pressureEnd)));
        }
        int scubaTypeOption = dive.getScubaTypeOption();
        // any scuba type other than plain air lists its gas mixture
        if (scubaTypeOption > 0) {
            double oxygenPerc = dive.getOxygenPercOption();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_oxygen_hdr),
                    String.format(this.context.getText(R.string.format_percentage).toString(), oxygenPerc)));
            double nitrogenPerc = dive.getNitrogenPercOption();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_nitrogen_hdr),
                    String.format(this.context.getText(R.string.format_percentage).toString(), nitrogenPerc)));
        }
        if (scubaTypeOption == 2) {
            double heliumPerc = dive.getHeliumPercOption();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_helium_hdr),
                    String.format(this.context.getText(R.string.format_percentage).toString(), heliumPerc)));
            double lowPPO2setpoint = dive.getLowPPO2SetPointOption();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_low_ppo2_hdr),
                    String.format(this.context.getText(R.string.format_ppo2).toString(), lowPPO2setpoint)));
            double highPPO2setpoint = dive.getHighPPO2SetPointOption();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_high_ppo2_hdr),
                    String.format(this.context.getText(R.string.format_ppo2).toString(), highPPO2setpoint)));
        }
        return sb.toString();
    }

    /**
     * Writes the surface interval, starting pressure group, bottom time, profile, ending pressure
     * group and max depth in that order. Both pressure groups are indexed into the same label
     * array.
     */
    private String diveProfileAsText(Dive dive, int unitSystem) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s\n", this.context.getText(R.string.lt_dive_editor_dive_profile_hdr)));
        // Retrieve the Pressure Group text from resources
        String[] pressureGroupText = this.context.getResources().getStringArray(R.array.pressure_group_options);
        sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_surface_time_hdr),
                String.format(this.context.getText(R.string.format_minutes).toString(), (double) dive.getSurfaceInterval())));
        sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_pressure_group_start_hdr),
                pressureGroupText[dive.getPressureGroupStart()]));
        sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_bottom_time_hdr),
                String.format(this.context.getText(R.string.format_minutes).toString(), (double) dive.getBottomTime())));
        // The profile text comes from the Dive's profile object, given a unit-specific format
        // string and ", " as the separator between its entries.
        String diveProfile;
        if (unitSystem == UnitConverter.IMPERIAL_UNITS) {
            diveProfile = dive.getDiveProfileOption().assignToString(unitSystem,
                    this.context.getText(R.string.format_dive_profile_data_imperial).toString(),
                    ", ");
        } else {
            diveProfile = dive.getDiveProfileOption().assignToString(unitSystem,
                    this.context.getText(R.string.format_dive_profile_data_metric).toString(),
                    ", ");
        }
        sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_dive_profile_hdr),
                diveProfile));
        sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_pressure_group_end_hdr),
                pressureGroupText[dive.getPressureGroupEnd()]));
        // Max depth is converted here the same way as in diveAsPlainText, so both appear with the
        // same value in a long message.
        double maxDepth;
        if (unitSystem == UnitConverter.IMPERIAL_UNITS) {
            maxDepth = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, dive.getMaxDepth(), 8);
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_max_depth_hdr),
                    String.format(this.context.getText(R.string.format_feet).toString(), maxDepth)));
        } else {
            maxDepth = dive.getMaxDepth();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_max_depth_hdr),
                    String.format(this.context.getText(R.string.format_meters).toString(), maxDepth)));

        }
        return sb.toString();
    }

    /**
     * Writes air and bottom temperature, visibility and weights, choosing °F, feet and pounds or
     * °C, meters and kilograms as a group by unit system.
     */
    private String diveCharacteristicsAsText(Dive dive, int unitSystem) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s\n", this.context.getText(R.string.lt_dive_editor_characteristics_hdr)));
        // Dive characteristics
        double airTemp, bottomTemp, visibility, weights;
        if (unitSystem == UnitConverter.IMPERIAL_UNITS) {
            airTemp = UnitConverter.fromMetrics(unitSystem, UnitConverter.TEMPERATURE, dive.getAirTemp(), 8);
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_air_temperature_hdr),
                    String.format(this.context.getText(R.string.format_temp_f).toString(), airTemp)));
            bottomTemp = UnitConverter.fromMetrics(unitSystem, UnitConverter.TEMPERATURE, dive.getBottomTemp(), 8);
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_bottom_temperature_hdr),
                    String.format(this.context.getText(R.string.format_temp_f).toString(), bottomTemp)));
            visibility = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, dive.getVisibility(), 8);
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_visibility_hdr),
                    String.format(this.context.getText(R.string.format_feet).toString(), visibility)));
            // Weights use the WEIGHT factor: 10 kg becomes 10 × 2.20462 = 22.0462 lb.
            weights = UnitConverter.fromMetrics(unitSystem, UnitConverter.WEIGHT, dive.getWeights(), 8);
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_weights_hdr),
                    String.format(this.context.getText(R.string.format_pounds).toString(), weights)));
        } else {
            airTemp = dive.getAirTemp();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_air_temperature_hdr),
                    String.format(this.context.getText(R.string.format_temp_c).toString(), airTemp)));
            bottomTemp = dive.getBottomTemp();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_bottom_temperature_hdr),
                    String.format(this.context.getText(R.string.format_temp_c).toString(), bottomTemp)));
            visibility = dive.getVisibility();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_visibility_hdr),
                    String.format(this.context.getText(R.string.format_meters).toString(), visibility)));
            weights = dive.getWeights();
            sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_weights_hdr),
                    String.format(this.context.getText(R.string.format_kilograms).toString(), weights)));
        }
        return sb.toString();
    }

    /**
     * Lists exposure protection using the same bitmask-to-label scheme as diveTypesAsText, then
     * the thickness as a single indexed option.
     */
    private String diveGearAsText(Dive dive) {
        StringBuilder sb = new StringBuilder();
        // Retrieve the Exposure Protection text from resources
        String[] exposureProtectionText = this.context.getResources().getStringArray(R.array.exposure_protection_options);
        sb.append(String.format("%s ", this.context.getText(R.string.lt_dive_editor_exposure_protection_hdr)));
        int bitmask = 1; // Start with first bit
        boolean isFirstValue = true;
        // With no bits set, the line holds only the label followed by a newline.
        for (int i = 0; i < exposureProtectionText.length; i++) {
            if ((dive.getExposureProtectionOptions() & bitmask) > 0) {
                if (!isFirstValue)
                    sb.append(", ");
                sb.append(exposureProtectionText[i]);
                isFirstValue = false;
            }
            bitmask = bitmask << 1;
        }
        sb.append("\n");
        // Retrieve the Exposure Protection Thickness text from resources
        String[] exposureProtectionThicknessText = this.context.getResources().getStringArray(R.array.exposure_protection_thickness_options);
        sb.append(String.format("%s %s\n", this.context.getText(R.string.lt_dive_editor_exposure_protection_thickness_hdr),
                exposureProtectionThicknessText[dive.getExposureThicknessOption()]));

        // The extra newline, together with the one diveAsPlainText appends, leaves blank lines
        // after the gear section, which ends the long message.
        sb.append("\n");
        return sb.toString();
    }

}
