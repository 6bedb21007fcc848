package fr.bradevio.timsscr.utils;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;

@SuppressWarnings("unused")
public class Fonctions {

    /****** CONSTANTES ******/
    public static final int ERROR = 0;
    public static final int SUCCESS = 1;
    public static final int DONE_WITH_ERROR = 2;
    public static final int PROCESSING = 8;
    public static final int WAITING = 9;

    /**
     * Converti un tableau d'octets en decimal.
     */
    public static int bytesToInt(byte[] ba, int offset, int nbBytes) {
        int tmp = 0;
        for (int i = offset; nbBytes > 0; nbBytes--, i++) {
            tmp += oneByteToInt(ba[i]) << (8 * (nbBytes - 1));
        }
        return tmp;
    }

    /**
     * Renvoi l'equivalent decimal d'un octet.
     */
    public static int oneByteToInt(byte b) {
        return (b & 0xFF);
    }

    /**
     * Converti une chaine hexadecimale en tableau d'octets, en ignorant
     * les caracteres non hexadecimaux.
     */
    public static byte[] toByteArray(String value) {

        int temp = 0;
        int vl = value.length();
        int i;
        int count = 0;

        for (i = 0; i < vl; i++) {
            char c = value.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
                count++;
        }

        byte[] buffer = new byte[(count + 1) / 2];

        int len = 0;
        boolean odd = true;

        for (i = 0; i < vl; i++) {

            char c = value.charAt(i);

            if (c >= '0' && c <= '9')
                temp = c - '0';
            else if (c >= 'A' && c <= 'F')
                temp = c - 'A' + 10;
            else if (c >= 'a' && c <= 'f')
                temp = c - 'a' + 10;
            else
                temp = -1;

            if (temp >= 0) {

                if (odd)
                    buffer[len] = (byte) (temp << 4);
                else {
                    buffer[len] |= temp;
                    len++;
                }

                odd = !odd;
            }
        }

        return buffer;
    }

    public static String hexify(String strToHex) {
        String hexTrame = "";
        String currentHex = "";
        for (int i = 0; i < strToHex.length(); ++i) {
            char currentChar = strToHex.charAt(i);
            currentHex = Integer.toHexString(currentChar);
            while (currentHex.length() < 2) {
                currentHex = "0" + currentHex;
            }
            hexTrame += " " + currentHex.toUpperCase();
        }
        return hexTrame.trim();
    }

    /**
     * Afficher les octets au format hexadecimal
     *
     * @param ba = tableau d'octets
     * @return String representation Hexa
     */
    public static String hexify(byte[] ba) {

        String resultat = "";

        for (int i = 0; i < ba.length; i++) {
            resultat += hexify(oneByteToInt(ba[i])) + " ";
        }

        return resultat;
    }

    public static String hexify(int value) {
        String v = Integer.toHexString(value);
        if (v.length() % 2 != 0)
            v = "0" + v;
        return v.toUpperCase();
    }

    /**
     * Converti une commande au format hexadecimal en String lisible
     */
    public static String charify(String cmd) {
        String convertedCmd = "";
        if (cmd.length() % 2 != 0) {
            cmd = "0" + cmd;
        }
        int car;
        char carToSend;
        for (int x = 0; x < cmd.length(); x += 2) {
            car = Integer.parseInt(cmd.substring(x, x + 2), 16);
            carToSend = (char) car;
            convertedCmd += carToSend;
        }
        return convertedCmd;
    }

    public static boolean transferFTPFile(Activity parent, String workFile, String finalName) {
        boolean success = false;
        try {
            // Connection au fichier intermediaire
            FileInputStream input = parent.openFileInput(workFile);

            // Connection FTP
            FTPClient ftp = new FTPClient();
            ftp.connect("ftp.upload-host.example");
            // The password is the ftp_password setting, <company_name>_FTP while it is not set.
            boolean sent = ftp.login(TimsPreference.getInstance(parent).getString("company_name", ""), TimsPreference.getInstance(parent).getString("ftp_password", TimsPreference.getInstance(parent).getString("company_name", "") + "_FTP"));
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
            sent = sent && ftp.storeFile(finalName, input);
            input.close();
            ftp.logout();
            ftp.disconnect();

            // The work file stays when the server refused the login or the file.
            if (sent)
                parent.deleteFile(workFile);

            success = sent;

        } catch (Exception e) {
            Log.e("Fonctions.ftpTransfer", String.valueOf(e.getMessage()));
        }

        return success;
    }

    /**
     * Binds a preference's summary to its value through the given listener.
     * The listener is set to watch for value changes and is also triggered
     * immediately with the preference's current value.
     */
    public static void bindPreferenceSummaryToValue(Preference preference,
            Preference.OnPreferenceChangeListener listener) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(listener);

        // Trigger the listener immediately with the preference's
        // current value.
        listener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getString(preference.getKey(), ""));
    }


    // sFormat : format complet de la date (ex: "yyyy-dd-MM hh:mm:ss.SSS")
    // Une date vide donne le 1er janvier 1970, une date null ou invalide donne null.
    public static Date stringToDate(String sDate, String sFormat)
    {
        Date date = null;
        if (sDate != null) {
            if(sDate.equals(""))
            {
                date=stringToDate("1970-01-01", "yyyy-MM-dd");
            }
            else
            {
                SimpleDateFormat sdf = new SimpleDateFormat(sFormat);

                try {
                    date = sdf.parse(sDate);
                } catch (ParseException ex) {
                    Log.e("stringToDate", "#ConversionTime.stringToDate erreur # " + sDate  +" (" + sFormat + ")",ex);
                }
            }
        }

        return date;

    }

}
