/*
 * Describes a stored binary by digest and metadata and turns it into a Nuxeo SimpleManagedBlob.
 */
package com.melvodor.nuxeo.importer.transformer.bean.blob;

import com.melvodor.nuxeo.importer.ImporterConstants;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.nuxeo.ecm.core.blob.SimpleManagedBlob;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class BlobInfo implements Serializable {

  private static final long serialVersionUID = 20200429;

  public String mimeType;
  public String encoding;
  public String filename;
  public Long length;
  public String digest;

  public SimpleManagedBlob toManagedBlob(){
    org.nuxeo.ecm.core.blob.BlobInfo tmp=new org.nuxeo.ecm.core.blob.BlobInfo();
    // The key is REPO_NAME, a colon and the digest. A null digest gives a key ending in "null".
    tmp.key= ImporterConstants.REPO_NAME+":"+digest;
    tmp.mimeType=mimeType;
    tmp.encoding=encoding;
    tmp.filename=filename;
    tmp.length=length;
    tmp.digest=digest;
    return new SimpleManagedBlob(tmp);
  }
}
