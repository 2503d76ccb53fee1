/*
 * Lazily creates one process-wide Jackson ObjectMapper and one MappingJsonFactory, then returns
 * those same instances on later calls.
 */
package net.valvarex.android.stylitics.network;

import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

public class JacksonHelper {

    private static ObjectMapper mObjectMapper = null;
    private static MappingJsonFactory mMappingFactory = null;

    public static ObjectMapper getObjectMapper() {
        if (mObjectMapper == null) {
            mObjectMapper = new ObjectMapper();
        }
        return mObjectMapper;
    }

    public static ObjectMapper getObjectMapperJsonOrg() {
        ObjectMapper mapper = JacksonHelper.getObjectMapper();
        // The module is registered on the shared mapper, so later getObjectMapper callers also get
        // a mapper with it.
        mapper.registerModule(new JsonOrgModule());
        return mapper;
    }

    public static MappingJsonFactory getMappingFactory() {
        if (mMappingFactory == null) {
            mMappingFactory = new MappingJsonFactory();
        }
        return mMappingFactory;
    }

}
