package com.melretro.ivt.libmslatesdk;

import android.os.Build;

import java.util.Locale;

public class Utils {

    /**
     * True when Build.ID starts with "ralvetro" in any case and its ninth character is not 1 to 9.
     * "RALVETRO0..." or "ralvetro_..." gives true, but "ralvetro2..." gives false.
     */
    public static boolean isRalveTro1() {
        String id = Build.ID;
        if (id.length() < 9) {
            return false;
        }
        String ralvetro = id.substring(0, 8);
        String version = id.substring(8, 9);
        return ralvetro.equalsIgnoreCase("ralvetro") && !version.matches("[1-9]");
    }

    public static boolean isRalveTro2() {
        String model = Build.MODEL;

        if (model == null || model.isEmpty()) {
            return false;
        }

        model = model.toLowerCase(Locale.ROOT);

        return model.contains("ralvetro2");
    }
    /**
     * Requires board number 1 and a software version of at least 1.0.6. An ID that is shorter than
     * nine characters or that cannot be parsed gives false.
     */
    public static boolean isSupportGpioKeyChange() {
        String id = Build.ID;
        if (id.length() < 9) {
            return false;
        }
        Board board = parseBoard(id);
        if (board == null) {
            return false;
        }

        Version targetVersion = new Version("1.0.6");
        int result = board.softwareVersion.compareTo(targetVersion);
        return 1 == board.number && result >= 0;
    }

    private static Board parseBoard(String id) {
        if (id == null) {
            return null;
        }

        id = id.toLowerCase(Locale.ROOT);
        int pos = 9;
        int boardNumber = 1;

        try {
            String ralvetro = id.substring(0, 8); // ralvetro keyword
            String version = id.substring(8, 9);

            if (!ralvetro.equalsIgnoreCase("ralvetro")) {
                return null;
            }

            // A digit in the ninth position is the board number, and the character after it is
            // skipped. Otherwise board 1 is assumed. For example, "ralvetro1x2.0-1.0.7" gives board
            // 1, hardware 2.0 and software 1.0.7.
            if (version.matches("[0-9]")) {
                boardNumber = Integer.parseInt(version);
                pos = 10;
            }

            // Exactly one hyphen is required. A non-numeric part makes Version throw
            // IllegalArgumentException, which is not caught here.
            String[] hardwareSoftwareVersion = id.substring(pos).split("-");
            if (hardwareSoftwareVersion.length != 2) {
                return null;
            }
            Version hardwareVersion = new Version(hardwareSoftwareVersion[0]);
            Version softwareVersion = new Version(hardwareSoftwareVersion[1]);

            return new Board(ralvetro, boardNumber, hardwareVersion, softwareVersion);

        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
