package org.obvorio.theme;

/**
 * Colours shared by the survey windows: table cell backgrounds as RGB values and loop status
 * colours as HTML colour strings.
 */
public class Colors {

    public static final Integer TABLE_WHITE_BACKGROUND = 0xFFFFFF;
    public static final Integer TABLE_GRAY_BACKGROUND = 0xE8E8E8;
    public static final Integer TABLE_SELECTED_ROW_BACKGROUND = 0xC6DBF5;
    public static final Integer TABLE_SELECTED_ROW_TEXT = 0x000080;

    public static final String LOOP_ERROR_COLOR = "#FF0000";
    public static final String LOOP_NOT_SOLVED_COLOR = "#808080";
    public static final String LOOP_BIG_SD_COLOR = "#FF8000";
    public static final String LOOP_SMALL_SD_COLOR = "#008000";
    public static final String LOOP_NORMAL_SD_COLOR = "#000000";
}
