package d3;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.json.JsonElement;

/**
 * Combines Decoder and CompositeDecoder and adds decodeJsonElement().
 */
public interface JsonDecoder extends Decoder, CompositeDecoder {
    JsonElement decodeJsonElement();
}
