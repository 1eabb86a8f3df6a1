/*
 * Authenticates operators from a login and PIN sent as one encoded string, and lets a logged-in
 * operator change login and password. Base64.decode turns the input into parts joined by "+++".
 * seek encrypts the PIN with TEA and looks for an Operators row whose stored hex matches, or that
 * has no password. getUser retries with the PIN in uppercase and records a rough strength.
 * changeLogin writes the new encrypted password only when the old one matches or the operator's
 * pwToUpdate flag is set.
 */
package be.meldavex.dbw6000.app;

import be.meldavex.utils.StringHelper;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.dbm.DBM_LNG;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.TEA;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.lang.Nullable;

public class Password {

    static class Base64 {

        /**
         * Alphabet read by decode: a character's position is its 6-bit value, and position 64
         * marks padding.
         */
        static String sKey = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+%;";

        static String decode(String sIn) throws MeldavexException {
            if (sIn == null) {
                return sIn;
            }

            StringBuilder sbOut = new StringBuilder();

            // Works on whole groups of four characters; 1 to 3 leftover characters are ignored.
            // Each group packs four 6-bit values into three 8-bit characters: values 1,2,3,4 give
            // chr1=(1<<2)|(2>>4)=4, chr2=((2&15)<<4)|(3>>2)=32 and chr3=((3&3)<<6)|4=196.
            for (int i = 0; i <= sIn.length() - 4; ) {
                int enc1 = sKey.indexOf(sIn.charAt(i++));
                int enc2 = sKey.indexOf(sIn.charAt(i++));
                int enc3 = sKey.indexOf(sIn.charAt(i++));
                int enc4 = sKey.indexOf(sIn.charAt(i++));

                int chr1 = (enc1 << 2) | (enc2 >> 4);
                int chr2 = ((enc2 & 15) << 4) | (enc3 >> 2);
                int chr3 = ((enc3 & 3) << 6) | enc4;

                // A first character of zero is dropped, and padding in the third or fourth
                // position suppresses the second or third character.
                if (chr1 != 0) {
                    sbOut.append((char) chr1);
                }
                if (enc3 != 64) {
                    sbOut.append((char) chr2);
                }
                if (enc4 != 64) {
                    sbOut.append((char) chr3);
                }
            }
            try {
                // The result is then URL-decoded as UTF-8, so percent escapes in the payload
                // become their characters.
                return URLDecoder.decode(sbOut.toString(), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                throw new MeldavexException(uee);
            }
        }
    }

    @Nullable
    static Operator seek(String sLogin, String sPinCode) throws MeldavexException, UnsupportedEncodingException {
        Connection con = null;
        try {
            TEA tea = new TEA();
            tea.setLittleEndian(true);
            // placeholder key
            int[] keyDA = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
            // changeLogin sets up the cipher the same way, so the hex values it stores can be
            // compared here.
            tea.init(keyDA, 3);

            String pw = TEA.bbToHex(tea.encrypt(sPinCode));
            // When dual encryption is possible, a second encoding of the same PIN is also
            // accepted.
            boolean dual = TEA.isDualEncryptionPossible(sPinCode);

            con = G.getDB6000().getConnection("w/app.Password");
            try (PreparedStatement stmt = con.prepareStatement(
                    "SELECT ID, Name, OperLng, Rights, CASE WHEN OperPassword IS NULL THEN 0 ELSE 1 END, "
                            + "UserNb " + (G.getDBVersion() >= 57 ? ",DinsideRight " : "")
                            + "FROM Operators WHERE OperLogin=? AND "
                            + "(OperPassword=?"
                            + (dual ? " OR OperPassword=?" : "")
                            + " OR OperPassword IS NULL)")) {

                stmt.setString(1, sLogin);
                stmt.setString(2, pw);
                if (dual) {
                    stmt.setString(3, TEA.bbToHex(tea.encrypt(sPinCode, false)));
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        String name = rs.getString(2);
                        Language lng = new Language(DBM_LNG.getLocale(rs.getInt(3)));
                        int dbmRights = rs.getInt(4);
                        boolean isPassword = rs.getBoolean(5);
                        int userNb = rs.getInt(6);
                        boolean dinsideRightEnabled = G.getDBVersion() >= 57 ? rs.getBoolean(7) : true;


                        // A row with a password already matched its hash in SQL. A row without one
                        // is accepted only when the PIN, parsed as a number, equals its user
                        // number. Only the first row returned is examined.
                        if (isPassword || userNb == StringHelper.parseInt(sPinCode, 0)) {
                            Operator op = new Operator(name, id, userNb, sLogin, dbmRights, lng,
                                    isPassword, dinsideRightEnabled);
                            // A correct password that fails the current PasswordPolicy still logs
                            // in, but flags the operator to change it.
                            if (isPassword && !new PasswordPolicy().match(sPinCode)) {
                                op.setPwToUpdate(true);
                            }
                            return op;
                        }
                    }

                    return null;
                }
            }
        } catch (SQLException sqe) {
            throw new MeldavexException(sqe.getMessage(), sqe);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    public static Operator getUser(String sB64) throws MeldavexException, UnsupportedEncodingException {
        if (sB64 == null) {
            return null;
        }

        Operator op = null;
        String sIdentity = Base64.decode(sB64);

        String sLogin = "";
        String sPassword = "";

        if (sIdentity != null) {
            // String.split drops trailing empty parts, so "bob+++" yields only the login and
            // leaves the password empty, while "bob+++1234" yields both. Any other part count
            // leaves both empty.
            String[] s = sIdentity.split("\\+\\+\\+");
            if (s.length == 2) {
                sLogin = s[0];
                sPassword = s[1];

            } else if (s.length == 1) {
                sLogin = s[0];
            }
        }

        op = seek(sLogin, sPassword);

        // The retry in uppercase lets a PIN stored in uppercase match lowercase input.
        if (op == null) {
            //Try with uppercase password
            op = seek(sLogin, sPassword.toUpperCase());
        }

        if (op != null) {
            int length = sPassword.length();

            // Strength is only a two-level flag: 0 below PasswordPolicy.ABSOLUTE_MIN_LENGTH and 1
            // otherwise.
            if (length < PasswordPolicy.ABSOLUTE_MIN_LENGTH) {
                op.setPasswordStrenght(0);
            } else {
                op.setPasswordStrenght(1);
            }

        }


        return op;
    }

    public static boolean changeLogin(LoggedUser loggedUser, String sB64) throws MeldavexException, SQLException, UnsupportedEncodingException {
        if (sB64 == null) {
            return false;
        }

        String sIdentity = Base64.decode(sB64);

        String sOldPassword = "";
        boolean bResult = false;

        if (sIdentity != null) {
            String[] s = sIdentity.split("\\+\\+\\+");
            // Accepts "login+++new+++old", or "login+++new+++" with an empty old password. The
            // second form splits into two parts because split drops the trailing empty one, hence
            // the endsWith check.
            if (s.length == 3 || (s.length == 2 && sIdentity.endsWith("+++"))) {
                String sLogin = s[0];
                String sNewPassword = s[1];
                if (s.length == 3) {
                    sOldPassword = s[2];
                }

                Connection con = null;

                // A new password that fails the policy ends the change before any database access.
                if (!new PasswordPolicy().match(sNewPassword)) {
                    return false;
                }

                try {
                    TEA tea = new TEA();
                    tea.setLittleEndian(true);
                    // placeholder key
                    int[] keyDA = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
                    tea.init(keyDA, 3);

                    //<editor-fold defaultstate="collapsed" desc="Crypt">
                    String oldCrypted = TEA.bbToHex(tea.encrypt(sOldPassword));
                    String oldCryptedAlt;
                    // The alternate old hash is the second dual encoding when that is possible,
                    // and otherwise the hash of the old password in uppercase, matching the two
                    // forms a login accepts.
                    if (TEA.isDualEncryptionPossible(sOldPassword)) {
                        oldCryptedAlt = TEA.bbToHex(tea.encrypt(sOldPassword, false));
                    } else {
                        oldCryptedAlt = TEA.bbToHex(tea.encrypt(sOldPassword.toUpperCase()));
                    }
                    String newCrypted = TEA.bbToHex(tea.encrypt(sNewPassword));
                    //</editor-fold>

                    con = G.getDB6000().getConnection("w/app.Password");
                    try (PreparedStatement pstmt = con.prepareStatement("UPDATE Operators SET "
                            + "OperLogin=?, OperPassword=? WHERE (ID=? AND (1=? OR COALESCE(OperPassword,'')=? OR COALESCE(OperPassword,'')=?))")) {
                        pstmt.setString(1, sLogin);
                        pstmt.setString(2, newCrypted);
                        pstmt.setInt(3, loggedUser.getId());
                        pstmt.setInt(4, loggedUser.isPwToUpdate() ? 1 : 0);
                        pstmt.setString(5, oldCrypted);
                        pstmt.setString(6, oldCryptedAlt);

                        // When no row matches, bResult stays false and the flags in memory are
                        // left untouched.
                        bResult = pstmt.executeUpdate() > 0;

                        if (bResult) {
                            loggedUser.setPasswordValid();
                            loggedUser.setPwToUpdate(false);
                        }
                    }
                } finally {
                    if (con != null) {
                        con.release();
                    }
                }
            }
        }

        return bResult;
    }
}
