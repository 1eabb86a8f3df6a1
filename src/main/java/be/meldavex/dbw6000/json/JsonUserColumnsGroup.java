/*
 * Gives a named subset of user-table column descriptors for JSON. The filtering constructor keeps
 * only the descriptors whose column is in the given set. They stay in the main list's order, not
 * the set's order.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.user.RsUser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class JsonUserColumnsGroup {
    String name;
    List<JsonUserColumn> columns;

    public JsonUserColumnsGroup(String name, List<JsonUserColumn> columns) {
        this.name = name;
        this.columns = columns;
    }

    public JsonUserColumnsGroup(String name, List<JsonUserColumn> mainList, EnumSet<RsUser.COLUMN> toKeeps) {
        this.name = name;
        this.columns = getSubList(mainList, toKeeps);
    }


    public String getName() {
        return name;
    }
    public List<JsonUserColumn> getColumns() {
        return columns;
    }

    /**
     * Filters on each descriptor's col field. A column in retainCols with no descriptor in
     * mainList is simply absent. A duplicate descriptor in mainList is kept twice.
     */
    static List<JsonUserColumn> getSubList(List<JsonUserColumn> mainList, EnumSet<RsUser.COLUMN> retainCols) {
        List<JsonUserColumn> result = new ArrayList<>(retainCols.size());
        for (JsonUserColumn juc : mainList) {
            if (retainCols.contains(juc.col)) {
                result.add(juc);
            }
        }
        return result;
    }

}
