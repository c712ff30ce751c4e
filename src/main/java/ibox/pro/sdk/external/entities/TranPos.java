/*
 * Reads an ID, email and name from a JSON object, returning -1 or an empty string when a key is
 * missing, null or unreadable.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class TranPos extends AbstractEntity{

    public TranPos(JSONObject json) {
        super(json);
    }

    public int getID(){
        try{
            // -1 marks an absent ID, so a stored 0 is still returned as a real value.
            return getJSON().has(Consts.ID) && !getJSON().isNull(Consts.ID) ? getJSON().getInt(Consts.ID) : -1;
        } catch (Exception e){
            return -1;
        }
    }

    public String getEmail() {
        try {
            return getJSON().has(Consts.Email) && !getJSON().isNull(Consts.Email) ? getJSON().getString(Consts.Email) : "";
        } catch (Exception e) {
            return "";
        }
    }

    public String getName(){
        try {
            return getJSON().has(Consts.Name) && !getJSON().isNull(Consts.Name) ? getJSON().getString(Consts.Name) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static class Consts {
        private static final String ID = "ID";
        private static final String Email = "Email";
        private static final String Name = "Name";
    }
}
