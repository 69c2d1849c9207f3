/*
 * Gives Gson-parsed models a Parcelable form. writeToParcel stores the object as one JSON string,
 * createInstance parses it back, and initState then rebuilds whatever the JSON leaves out.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Base of the domain classes parsed with Gson. A model is parcelled as its JSON, so every subclass
 * unparcels through createInstance.
 */
public abstract class Model implements Parcelable {
  /**
   * One instance serves every subclass, for writing and for reading.
   */
  private static final Gson GSON = new Gson();

  /**
   * Reads the JSON written by writeToParcel back into a new instance of the given class, then
   * derives its state again with initState.
   */
  public static <T extends Model> T createInstance(Parcel in, Class<T> clazz) {
    // A subclass's CREATOR must pass its own class here, because the parcel holds only the JSON
    // and not the type.
    T instance = GSON.fromJson(in.readString(), clazz);
    instance.initState();
    return instance;
  }

  /**
   * Derives the fields that the JSON does not carry. Does nothing unless a subclass needs it.
   */
  public void initState() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(GSON.toJson(this));
  }
}
