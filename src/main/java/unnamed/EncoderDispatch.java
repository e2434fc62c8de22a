/*
 * Adapts two encoder callbacks to the Firebase ObjectEncoder interface. Kind 0 sends the value and
 * context to the JSON encoder builder's helper, and any other kind sends them to the protobuf
 * encoder builder's helper. The context argument is cast first, so anything other than an
 * ObjectEncoderContext throws ClassCastException.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.google.firebase.encoders.proto.ProtobufEncoder;

public final class EncoderDispatch implements ObjectEncoder {
    public final int kind;

    public EncoderDispatch(int kind) {
        this.kind = kind;
    }

    @Override
    public final void encode(Object value, Object contextArg) {
        int kind = this.kind;
        ObjectEncoderContext context = (ObjectEncoderContext) contextArg;
        switch (kind) {
            case 0:
                JsonDataEncoderBuilder.b(value, context);
                return;

            default:
                ProtobufEncoder.Builder.a(value, context);
        }
    }
}
