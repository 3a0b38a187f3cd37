/*
 * Model of a rubric that ORMLite stores in the "rubrics" table and that Android passes between
 * components as a Parcelable. Only id, name, hasChildren and imageURL are persisted as columns,
 * together with a generated local key. The fields url, adsCount, adTypes and selectedType exist
 * only in memory and in the parcel. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them. Equality and hashing depend only on the server id.
 */
package ru.melsatix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.melsatix.android.model.ads.AdType;

/**
 * Класс, описывающий рубрику.
 */
@DatabaseTable (tableName = "rubrics")
public class Rubric implements Parcelable, Serializable {
  
  // Keys under which a rubric's fields appear in JSON.
  public static final String JSON_FIELD_NAME_NAME = "name";
  public static final String JSON_FIELD_NAME_ID = "id";
  public static final String JSON_FIELD_NAME_PARENT_RUBRIC = "parentRubric";
  public static final String JSON_FIELD_NAME_URL = "url";
  public static final String JSON_FIELD_NAME_IMAGE_URL = "imageURL";
  public static final String JSON_FIELD_NAME_HAS_CHILDREN = "hasChildren";
  public static final String JSON_FIELD_NAME_ADS_COUNT = "countByRubrics";
  public static final String JSON_FIELD_NAME_TYPES = "types";
  
  // Column names for the persisted fields; the server id goes to "server_id" because the column
  // "id" is taken by the generated local key db_id.
  private static final String COLUMN_NAME_NAME = "name";
  private static final String COLUMN_NAME_ID = "server_id";
  private static final String COLUMN_NAME_IMAGE_URL = "imageURL";
  private static final String COLUMN_NAME_HAS_CHILDREN = "has_children";
  
  public static final long SITE_ONLY = -6L;
  
  @DatabaseField(columnName = COLUMN_NAME_ID)
  public Long id;
  
  @DatabaseField(columnName = COLUMN_NAME_NAME)
  public String name;
  
  /** Имеет ли рубрика подрубрики. */
  @DatabaseField(columnName = COLUMN_NAME_HAS_CHILDREN)
  public boolean hasChildren;
  
  /** URL картинки рубрики на сайте. */
  @DatabaseField(columnName = COLUMN_NAME_IMAGE_URL)
  public String imageURL;
  
  // id в локальной БД
  @DatabaseField(columnName = "id", generatedId = true)
  private long db_id;
  
  /** URL для перехода на рубрику на сайте. */
  public String url = "";
  
  /** Количество объявлений в рубрике. */
  public int adsCount;
  
  /** Типы объявлений, доступных в определённой рубрике. */
  public AdType[] adTypes;
  
  /** Выбранный тип объявления. */
  public AdType selectedType;

  // Starts with an empty name, id -1 and adsCount -1; because equals compares ids, any two rubrics
  // built this way are equal.
  public Rubric() {
    name = "";
    id = -1L;
    hasChildren = false;
    adsCount = -1;
  }


  // Reads in the order writeToParcel writes: id, a two-element string array, a one-element boolean
  // array, adTypes, selectedType, adsCount and url. The array sizes here must match the written
  // ones. db_id is not parcelled, so it stays 0.
  public Rubric(Parcel in) {
    id = in.readLong();
    String[] stringData = new String[2];
    in.readStringArray(stringData);
    name = stringData[0];
    imageURL = stringData[1];
    
    boolean[] booleanData = new boolean[1];
    in.readBooleanArray(booleanData);
    hasChildren = booleanData[0];

    // A null array, meaning adTypes was null when written, leaves adTypes null; otherwise each
    // element is cast back to AdType.
    Parcelable[] parcelableArray = in.readParcelableArray(AdType.class.getClassLoader());
    if (parcelableArray != null) {
      adTypes = new AdType[parcelableArray.length];

      int i = 0;
      for (Parcelable parcelable : parcelableArray) {
        adTypes[i++] = (AdType) parcelable;
      }
    }

    selectedType = in.readParcelable(AdType.class.getClassLoader());
    adsCount = in.readInt();
    url = in.readString();
  }

  public Rubric(String name, Long id, boolean hasChildren, String imageURL, int adsCount, String url) {
    this.name = name;
    this.id = id;
    this.hasChildren = hasChildren;
    this.imageURL = imageURL;
    this.adsCount = adsCount;
    this.url = url;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null id is written as -1, so it comes back as -1L rather than null after unparcelling.
    dest.writeLong(id == null ? -1L : id);
    dest.writeStringArray(new String[] {name, imageURL});
    dest.writeBooleanArray(new boolean[] {hasChildren});
    dest.writeParcelableArray(adTypes, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    dest.writeParcelable(selectedType, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    dest.writeInt(adsCount);
    dest.writeString(url);
  }
  
  @Override
  public boolean equals(Object o) {
    // Matches only objects whose class is exactly Rubric, so a subclass instance never equals a
    // Rubric; two null ids count as equal.
    return o != null && o.getClass() == Rubric.class
        && (id == null ? ((Rubric) o).id == null : id.equals(((Rubric) o).id));
  }
  
  @Override
  public int hashCode() {
    // Uses the same id as equals and gives 0 for a null id, so equal rubrics always hash alike.
    return id == null ? 0 : id.hashCode();
  }
  
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public Rubric createFromParcel(Parcel in) {
      return new Rubric(in);
    }

    public Rubric[] newArray(int size) {
      return new Rubric[size];
    }
  };
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public boolean isHasChildren() {
    return hasChildren;
  }

  public void setHasChildren(boolean hasChildren) {
    this.hasChildren = hasChildren;
  }

  public String getImageURL() {
    return imageURL;
  }

  public void setImageURL(String imageURL) {
    this.imageURL = imageURL;
  }
  
  public long getDb_id() {
    return db_id;
  }

  public void setDb_id(long db_id) {
    this.db_id = db_id;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Only id, name and hasChildren are included.
    return "Rubric{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", hasChildren=" + hasChildren +
        '}';
  }
}
