// Stand-in for the chat client's message: a type and named values from one JSON line,
// {"TYPE": {fields}}. A nested object is a Protocol typed by its field's name; constants are
// written by name and read as their ordinal in the set of the same name.
package base.module;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Protocol {
  private static final Map<String, List<String>> CONSTANTS = Map.of(
      "BINGO_FIELD_STATES", List.of("ANY_STATE", "NOT_SELECTED", "SELECTED", "DEAD", "GLOWING"),
      "BINGO_SHEET_STATE_CONST", List.of("ACTIVE", "INACTIVE", "BINGO", "NO_BINGO_POSSIBLE", "JACKPOT", "GAME_END"));

  private final String type;
  private final JSONObject fields;

  public Protocol(final String type, final JSONObject fields) {
    this.type = type;
    this.fields = fields;
  }

  public static Protocol parse(final String line) {
    final JSONObject message = new JSONObject(line);
    final String type = message.keys().next();
    return new Protocol(type, message.getJSONObject(type));
  }

  public boolean isType(final String name) {
    return type.equals(name);
  }

  public String getTypeName() {
    return type;
  }

  public Protocol get(final String name) {
    final JSONObject value = fields.optJSONObject(name);
    return value == null ? null : new Protocol(name, value);
  }

  public Vector getArray(final String name) {
    final JSONArray array = fields.optJSONArray(name);
    if (array == null) {
      return null;
    }
    final Vector result = new Vector();
    for (final Object element : array) {
      if (element instanceof JSONObject) {
        result.add(new Protocol(name, (JSONObject) element));
      } else if (CONSTANTS.containsKey(name)) {
        result.add(getConstOrdinal(name, (String) element));
      } else if (element instanceof Number) {
        result.add(((Number) element).shortValue());
      } else {
        result.add(element.toString());
      }
    }
    return result;
  }

  public String getString(final String name) {
    return fields.optString(name, null);
  }

  public long getLong(final String name) {
    return fields.optLong(name);
  }

  public int getInt(final String name) {
    return fields.optInt(name);
  }

  public short getShort(final String name) {
    return (short) fields.optInt(name);
  }

  public byte getByte(final String name) {
    return fields.opt(name) instanceof String ? getConstAsOrdinal(name) : (byte) fields.optInt(name);
  }

  public boolean getBoolean(final String name) {
    return fields.optBoolean(name);
  }

  public byte getConstAsOrdinal(final String name) {
    return getConstOrdinal(name, fields.getString(name));
  }

  public Byte getConstOrdinal(final String set, final String name) {
    return (byte) CONSTANTS.get(set).indexOf(name);
  }
}
