/*
 * Exposes a kryo Codec from Nuxeo's CodecService that turns LineBean objects into record bytes and
 * decodes records back.
 */
package com.melvodor.nuxeo.importer.transformer;

import com.melvodor.nuxeo.importer.transformer.bean.LineBean;

import java.util.function.Function;

import org.nuxeo.lib.stream.codec.Codec;
import org.nuxeo.lib.stream.computation.Record;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.codec.CodecService;

public class EncodeDecode {

  private static final  String DEFAULT_CODEC="kryo";

  public static Codec<LineBean> getLineBeanCodec() {
    CodecService service = Framework.getService(CodecService.class);
    return service.getCodec(DEFAULT_CODEC,LineBean.class);
  }

  /**
   * Resolved once, when the class is initialized, so CodecService must already be available when
   * this class is first used.
   */
  private static final Codec<LineBean> CODEC=getLineBeanCodec();

  public static Function<Record, LineBean> decodeRecord=record->{
    return CODEC.decode(record.getData());
  };

  /**
   * The method reference evaluates CODEC immediately, so CODEC must be declared above this field.
   */
  public static Function<LineBean,byte[]> encode=CODEC::encode;


}
