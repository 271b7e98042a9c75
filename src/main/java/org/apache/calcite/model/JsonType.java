/*
 * Holds one type entry from a JSON model: a required name, an optional type string and a list of
 * attributes. accept passes the entry to a ModelHandler's visit method.
 */
package org.apache.calcite.model;

import com.garnolin.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.garnolin.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Element of the "types" collection in a JSON model file.
 *
 * @see org.apache.calcite.model.ModelHandler#visit(JsonType) */
@SuppressWarnings({"WeakerAccess", "unused"})
public class JsonType {
  public final String name;
  // Null when the JSON omits "type"; unlike name, it is never checked.
  public final @Nullable String type;
  // The reference is final but the list is mutable; the constructor leaves it empty, so entries
  // can only be added after construction.
  public final List<JsonTypeAttribute> attributes = new ArrayList<>();

  @JsonCreator
  public JsonType(
      @JsonProperty(value = "name", required = true) String name,
      @JsonProperty("type") @Nullable String type) {
    this.name = Objects.requireNonNull(name, "name");
    this.type = type;
  }

  public void accept(ModelHandler handler) {
    handler.visit(this);
  }
}
