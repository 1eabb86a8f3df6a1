/*
 * Each test pins the exact output of one utility in this package or the portal and user packages,
 * so a change to the generated text or to a default value fails here. The tests share no state and
 * can run in any order.
 */
package be.meldavex.dbw6000.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import be.meldavex.dbw6000.portal.mustache.JSArray;
import be.meldavex.dbw6000.portal.mustache.Mustache;
import be.meldavex.dbw6000.user.Population;

/**
 * The rules the base classes carry: each DBMS's SQL, SqlFormat's lists, TEA, Language, and the
 * view's JSON output.
 */
class BaseRulesTest {

    @Test
    void eachDbmsWritesItsOwnSql() {
        // The same query is passed to each dialect. MySQL appends LIMIT, SQL Server inserts TOP
        // after SELECT, and Oracle wraps the whole query in a subquery filtered on ROWNUM.
        String sql = "SELECT ID FROM Doors";
        assertEquals("SELECT ID FROM Doors LIMIT 1", DBMS.MYSQL.getTop(sql, 1));
        assertEquals("SELECT TOP 5 ID FROM Doors", DBMS.SQLSERVER.getTop(sql, 5));
        assertEquals("SELECT * FROM (SELECT ID FROM Doors) WHERE ROWNUM<=2", DBMS.ORACLE.getTop(sql, 2));
        assertEquals("SUBSTRING(Name,1,2)", DBMS.MYSQL.substring("Name", 1, 2));
        assertEquals("SUBSTR(Name,1,2)", DBMS.ORACLE.substring("Name", 1, 2));
        assertEquals("CHAR_LENGTH(Label)", DBMS.MYSQL.length("Label"));
        assertEquals("LEN(Label)", DBMS.SQLSERVER.length("Label"));
        assertEquals("LOCATE(?,Name)", DBMS.MYSQL.position("Name", "?"));
        assertEquals("CHARINDEX(?,Name)", DBMS.SQLSERVER.position("Name", "?"));
        assertEquals(" FROM DUAL", DBMS.MYSQL.fromDummy());
        assertEquals("", DBMS.SQLSERVER.fromDummy());
        // Lookup goes by the database product name, so MariaDB maps onto the MySQL dialect.
        assertEquals(DBMS.MYSQL, DBMS.get("MariaDB"));
        assertEquals(DBMS.SQLSERVER, DBMS.get("Microsoft SQL Server"));
    }

    @Test
    void sqlListsStayValidWhenEmpty() {
        assertEquals("1,2,3", SqlFormat.list(new int[]{1, 2, 3}));
        // An empty input gives -1 instead of an empty string, so a clause such as IN (-1) still
        // parses.
        assertEquals("-1", SqlFormat.list(Collections.emptyList()));
        assertEquals("-1", SqlFormat.list(new int[0]));
        // The fully qualified RsUser columns render as table.column.
        assertEquals("Users.Name,Operators.OperLogin", SqlFormat.listFqns(List.of(
                be.meldavex.dbw6000.user.RsUser.COLUMN.Name, be.meldavex.dbw6000.user.RsUser.COLUMN.OperLogin)));
        assertEquals("4,7", SqlFormat.listIds(List.of(new NameId(4, "a"), new NameId(7, "b"))));
    }

    @Test
    void teaRoundTripsWithTheCodesSetup() {
        TEA tea = new TEA();
        tea.setLittleEndian(true);
        // The key and the second argument are fixed here only to reproduce the code's own setup.
        tea.init(new int[]{0, 0, 0, 0}, 3);
        for (String s : new String[]{"1", "password", "été 2026 - 9 chars+"}) {
            byte[] crypted = tea.encrypt(s);
            // TEA works on 64-bit blocks, so every ciphertext is padded to a multiple of 8 bytes,
            // even the one-character input.
            assertEquals(0, crypted.length % 8);
            // The bytes pass through hex and back before decrypting, which checks that the hex
            // helpers are exact inverses.
            assertEquals(s, tea.decryptString(TEA.hexToBB(TEA.bbToHex(crypted))));
        }
        // The call with false must give different bytes, so it is not the same as the one-argument
        // default.
        assertNotEquals(TEA.bbToHex(tea.encrypt("été")), TEA.bbToHex(tea.encrypt("été", false)));
        // One fixed ciphertext is pinned, so any change to the setup or to the output fails here.
        assertEquals("E591D3EB353A78176D068248CA30BB1D", TEA.bbToHex(tea.encrypt("dbw6000ws")));
    }

    @Test
    void languageFallsBackAndKeepsPlaceholders() {
        Language lng = new Language(java.util.Locale.GERMAN);
        // German has no entry for this text, so the English text is returned.
        assertEquals("Invalid login or password", lng.tr(TR.Invalid_Login_or_Password));
        // An unknown key comes back with its underscores turned into spaces, while getIfTranslated
        // reports the same miss as null.
        assertEquals("No such text", lng.get("No_such_text"));
        assertNull(lng.getIfTranslated("No_such_text"));
        // Placeholders such as $count stay unexpanded in the translated text for callers to fill
        // in.
        assertEquals(true, lng.tr(TR.Warning_selection_contains_blank_users).contains("$count"));
    }

    @Test
    void viewsGetJsonAndPopulationsDefaultToMember() {
        JSArray<Object> array = new JSArray<>(Arrays.asList(1, "a<b"));
        assertEquals("[1,\"a\\u003Cb\"]", array.toString());
        assertEquals("{\"x\":true}", Mustache.toStringJson(Map.of("x", true)));
        assertEquals(Map.of("member", true), Mustache.toMap(EnumSet.of(Population.member)));
        assertEquals(Population.foreign, Population.get("foreign"));
        // Both null and an unrecognised name give member.
        assertEquals(Population.member, Population.get(null));
        assertEquals(Population.member, Population.get("nobody"));
        // This is the package's own Arrays class, qualified because java.util.Arrays is imported.
        assertArrayEquals(new int[]{2, 5}, be.meldavex.dbw6000.utils.Arrays.toIntArray(List.of(2, 5)));
    }
}
