package com.qualeto.model.service;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.TypeReference;

/**
 * Converts between objects and JSON. Objects are read and written through their fields of any
 * visibility, never through getters or setters, and unknown JSON properties are ignored. Every
 * Jackson failure is rethrown as a JacksonException.
 */
public class JacksonMapper {
	private final boolean indentOutput;
	private ObjectMapper objectMapper;

	/**
	 * @param indentOutput true to pretty-print the JSON written by toJson, false for compact
	 *            output.
	 */
	public JacksonMapper(boolean indentOutput) {
		this.indentOutput = indentOutput;
	}

	/**
	 * Subclasses extend the returned module to add their own serializers. It is called once, on
	 * the first conversion, so an override may rely on its subclass being fully constructed.
	 */
	protected SimpleModule createModule() {
		return new SimpleModule("JacksonMapper", Version.unknownVersion());
	}

	/**
	 * synchronized: without it, two threads could each build a mapper and call createModule twice.
	 */
	private synchronized ObjectMapper mapper() {
		if (objectMapper == null) {
			ObjectMapper mapper = new ObjectMapper();
			// All four settings are needed; turning off only GETTER would still let is-getters add
			// properties.
			mapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
			mapper.setVisibility(JsonMethod.GETTER, Visibility.NONE);
			mapper.setVisibility(JsonMethod.IS_GETTER, Visibility.NONE);
			mapper.setVisibility(JsonMethod.SETTER, Visibility.NONE);
			// A property without a matching field is skipped instead of failing the read, so the
			// server may add properties.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// Affects only writing, through toJson.
			mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, indentOutput);
			mapper.registerModule(createModule());
			// Assigned only once fully configured, so a failing createModule leaves it null and
			// the next call tries again.
			objectMapper = mapper;
		}
		return objectMapper;
	}

	/**
	 * Parses any JSON document into a tree; the result is an ObjectNode for a JSON object.
	 */
	public JsonNode createNode(String json) throws JacksonException {
		try {
			return mapper().readTree(json);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public String toJson(Object value) throws JacksonException {
		try {
			return mapper().writeValueAsString(value);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public <T> T fromJson(String json, Class<T> type) throws JacksonException {
		try {
			return mapper().readValue(json, type);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public <T> T fromJson(String json, TypeReference<T> type) throws JacksonException {
		try {
			// The explicit <T> pins the result type to the reference's T.
			return mapper().<T> readValue(json, type);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	public <T> T fromJson(JsonNode node, Class<T> type) throws JacksonException {
		try {
			return mapper().readValue(node, type);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	/**
	 * Reads the named top-level field of the node. A missing field, or a JSON null, gives null.
	 * For example, the field "user" of {"cookie":"c"} is null.
	 */
	public <T> T fromJson(JsonNode node, Class<T> type, String rootField) throws JacksonException {
		// node.get also gives null when the node is not an object, e.g. an array, so that too
		// returns null.
		JsonNode field = node.get(rootField);
		if (field == null) {
			return null;
		}
		try {
			return mapper().readValue(field, type);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	/**
	 * Same as the Class form: a missing field, or a JSON null, gives null.
	 */
	public <T> T fromJson(JsonNode node, TypeReference<T> type, String rootField) throws JacksonException {
		JsonNode field = node.get(rootField);
		if (field == null) {
			return null;
		}
		try {
			return mapper().<T> readValue(field, type);
		} catch (IOException e) {
			throw new JacksonException(e);
		}
	}

	/**
	 * An IOException, so callers that handle I/O failures also handle malformed or unexpected
	 * JSON.
	 */
	public static class JacksonException extends IOException {
		private static final long serialVersionUID = -4630487516294571617L;

		public JacksonException(String message) {
			super(message);
		}

		public JacksonException(Throwable cause) {
			// The cause's message becomes this message, so logs show the Jackson text; it may be
			// null.
			super(cause.getMessage(), cause);
		}
	}
}
