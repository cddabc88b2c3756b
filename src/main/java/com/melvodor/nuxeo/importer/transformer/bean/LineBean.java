/*
 * Holds one CSV line to import: its property map, descriptors of its main and other blobs, the
 * target folder and its report identifiers. The two-argument constructor assigns a generated id
 * and a cleaned document name. The blob descriptors are turned into Nuxeo managed blobs only when
 * they are requested. Instances are serialized by EncodeDecode's codec.
 */
package com.melvodor.nuxeo.importer.transformer.bean;

import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.transformer.bean.blob.BlobInfo;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.nuxeo.ecm.core.api.Blob;

/**
 * properties and blobs are left out of the string form.
 */
@ToString(of = {"lineNumber", "sourceFileName", "name", "type", "targetFolderPath", "reportDocId"})
@NoArgsConstructor
@AllArgsConstructor
public class LineBean implements Serializable {
  private static final long serialVersionUID = 202004081537L;

  //property of the file to import
  @Setter
  @Getter
  private Map<String, String> properties;

  //main blob of the document
  @Getter
  @Setter
  private BlobInfo mainBlob;

  //the others blob of the document
  @Setter
  @Getter
  private List<BlobInfo> otherBlobs = new ArrayList<>();

  //the line number in the csv
  @Getter
  private Long lineNumber;

  //the source file name
  @Getter
  @Setter
  private String sourceFileName;

  //the name of the document
  @Getter
  @Setter
  private String name;

  //the type of the document
  @Getter
  @Setter
  private String type;

  //the target nuxeo path
  @Getter
  @Setter
  private String targetFolderPath;

  //the reportDocId of the document standby for report
  @Getter
  @Setter
  private String reportDocId;

  //the csv source
  @Getter
  @Setter
  private String csvSource;

  @Getter
  private  String id;

  // Only this constructor generates id. The no-argument constructor leaves id null, and the
  // all-arguments one takes id as given.
  public LineBean(Long lineNumber, String name) {
    this.id= ImporterUtils.generateUID();
    this.lineNumber = lineNumber;
    this.name = CoreUtils.cleanDocName(name);
  }

  // properties is null unless it was set through the setter or the all-arguments constructor, and
  // a null map makes this throw NullPointerException.
  public void setTitle(String title){ properties.put("dc:title",title);}

  public Blob craftMainBlob(){

    // Returns null when no main blob is set.
    return (mainBlob!=null)?(this.mainBlob).toManagedBlob():null;
  }

  public List<Blob> craftOtherBlobs(){
    // Returns null rather than an empty list when there are no other blobs. Otherwise
    // Stream.toList returns an unmodifiable list.
    return (otherBlobs!=null&& !otherBlobs.isEmpty())?otherBlobs.stream().map(x->(Blob) x.toManagedBlob()).toList():null;
  }

  public Serializable getProperty(String propertyName){
    // Returns null for an absent key and throws when properties is null.
    return this.properties.get(propertyName);
  }



}
