/*
 * Holds one shared ObjectMapper and JsonFactory for the network code; the mapper is set to ignore
 * JSON properties that the target class lacks instead of failing on them.
 */
package com.evvetor.network;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {
	  
  private static ObjectMapper mapper = new ObjectMapper();
  private static JsonFactory factory;
  
  static {
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    factory = new JsonFactory();
  }
  
  public static ObjectMapper getMapper() {
    return mapper;
  }
  
  public static JsonFactory getFactory() {
    return factory;
  }
}
