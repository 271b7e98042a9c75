/*
 * Holds one column entry from a JSON model, whose name is required, and passes itself to a
 * ModelHandler for visiting.
 */
package org.apache.calcite.model;

import com.garnolin.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.garnolin.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** Element in the "columns" collection in a JSON model file.
 *
 * @see org.apache.calcite.model.ModelHandler#visit(JsonColumn) */
@SuppressWarnings({"WeakerAccess", "unused"})
public class JsonColumn {
  public final String name;

  @JsonCreator
  public JsonColumn(
      @JsonProperty(value = "name", required = true) String name) {
    // A null name fails at construction with a NullPointerException that names the field.
    this.name = Objects.requireNonNull(name, "name");
  }

  public void accept(ModelHandler handler) {
    handler.visit(this);
  }
}
