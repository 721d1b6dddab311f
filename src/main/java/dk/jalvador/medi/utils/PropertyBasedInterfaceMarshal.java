/*
 * Gson serializer and deserializer that writes an object's concrete class name into its JSON
 * object and reads it back, so fields declared as an interface or base type keep their real
 * subtype. serialize delegates to the context with the runtime class and then adds the name key.
 * deserialize reads that key and may rename it through classMap. It then checks the class against
 * the declared type and delegates back to the context with the concrete class.
 */
package dk.jalvador.medi.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PropertyBasedInterfaceMarshal implements JsonSerializer<Object>, JsonDeserializer<Object> {
  
	private static final String CLASS_META_KEY = "CLASS_META_KEY";
	
	private static final Map<String, String> classMap = new HashMap<String, String>();

	public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
	  
		JsonElement jsonElm = jsonElement.getAsJsonObject().get(CLASS_META_KEY);
   
		// JSON without the class key deserializes to null rather than failing.
		if (jsonElm == null) return null;
	  
		String className = jsonElm.getAsString();
		if (classMap.containsKey(className)) className = classMap.get(className);
	  
		try 
		{
			// Loads the class without initialising it, so the static initialisers of a class named
			// in the JSON do not run before the subtype check.
			Class<?> clz = Class.forName(className, false, PropertyBasedInterfaceMarshal.class.getClassLoader());
			Class<?> expected = getRawType(type);
			// For a parameterised declared type the raw class is checked, so List<Foo> is compared
			// with List. Other Type kinds, such as wildcards, give null and are rejected.
			if (expected == null || !expected.isAssignableFrom(clz)) {
				throw new JsonParseException("Class " + className + " is not a subtype of " + type);
			}
			return jsonDeserializationContext.deserialize(jsonElement, clz);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new JsonParseException(e);
		}
	}

	private static Class<?> getRawType(Type type) {
		if (type instanceof Class<?>) return (Class<?>) type;
		if (type instanceof ParameterizedType) return getRawType(((ParameterizedType) type).getRawType());
		return null;
	}

	public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) 
	{
		JsonElement jsonEle = jsonSerializationContext.serialize(object, object.getClass());
		// getAsJsonObject throws for objects that serialize to a non-object JSON value, such as a
		// string or number.
		jsonEle.getAsJsonObject().addProperty(CLASS_META_KEY, object.getClass().getName());
		return jsonEle;
	}
}
