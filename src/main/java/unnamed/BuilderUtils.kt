/*
 * Helpers that build strings with StringBuilder and register algorithm names on a Bouncy Castle
 * ConfigurableProvider, plus small ASN.1, field and arithmetic helpers. Several functions append
 * to a builder the caller passes in, so that builder stays changed afterward. They then register
 * its accumulated text as an algorithm key or class name, and some return a fresh builder so the
 * caller can start the next entry. Key-building steps must run before the addAlgorithm call,
 * because registration reads the builder's text at that moment.
 */
package unnamed

import android.graphics.Canvas
import androidx.fragment.app.Fragment
import java.security.GeneralSecurityException
import kotlin.KotlinNothingValueException
import kotlin.jvm.internal.InlineMarker
import kotlinx.coroutines.flow.FlowKt
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.jcajce.provider.asymmetric.EC
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider
import org.bouncycastle.math.ec.ECFieldElement
import org.bouncycastle.util.Arrays

/**
 * The OID is appended to b, so the key is all of b's accumulated text, not just the OID.
 */
fun appendAndAddAlgorithm(b: StringBuilder, oid: ASN1ObjectIdentifier, p: ConfigurableProvider, extra: String): Unit =
    p.addAlgorithm(b.append(oid).toString(), extra)

/**
 * This is the overload keyed by name plus OID; the class name is prefix and suffix joined, so
 * "x.y." and "Sig" give "x.y.Sig".
 */
fun addConcatAlgorithm(p: ConfigurableProvider, prefix: String, suffix: String, algorithm: String, oid: ASN1ObjectIdentifier): Unit =
    p.addAlgorithm(algorithm, oid, prefix + suffix)

fun getOctetStringAt(seq: ASN1Sequence, i: Int) = ASN1OctetString.getInstance(seq.getObjectAt(i)).octets

/**
 * Unlike getOctetStringAt, this returns a copy, so changing the result leaves the sequence's bytes
 * intact.
 */
fun cloneOctetStringAt(seq: ASN1Sequence, i: Int) = Arrays.clone(ASN1OctetString.getInstance(seq.getObjectAt(i)).octets)

/**
 * Linear remap, for example v=5, offset=2, scale=3, dst=10 gives (5-2)*3+10 = 19.
 */
fun scaleOffset(v: Float, offset: Float, scale: Float, dst: Float) = (v - offset) * scale + dst

/**
 * cap only presizes the builder; longer input still grows it and is never cut.
 */
fun concat2WithCapacity(cap: Int, a: String, b: String) = StringBuilder(cap).append(a).append(b).toString()

fun concat4WithCapacity(cap: Int, a: String, b: String, c: String, d: String) = StringBuilder(cap).append(a).append(b).append(c).append(d).toString()

fun appendExceptionMessage(ex: Exception, b: StringBuilder): String = b.append(ex.message).toString()

/**
 * The fragment contributes its toString() text.
 */
fun concatFragment(prefix: String, lifecycleOwner: Fragment, suffix: String) = StringBuilder(prefix).append(lifecycleOwner).append(suffix).toString()

fun concat4(a: String, b: String, c: String, d: String) = StringBuilder(a).append(b).append(c).append(d).toString()

fun concatOid(prefix: String, oid: ASN1ObjectIdentifier, suffix: String) = StringBuilder(prefix).append(oid).append(suffix).toString()

fun appendThree(b: StringBuilder, a: String, c: String, d: String) = b.append(a).append(c).append(d).toString()

fun appendSecurityMessage(ex: GeneralSecurityException, b: StringBuilder) = b.append(ex.message).toString()

fun appendSequenceSize(seq: ASN1Sequence, b: StringBuilder) = b.append(seq.size()).toString()

/**
 * With a null s the builder holds the text "null", since StringBuilder appends null that way.
 */
fun newBuilderWithSuffix(x: CharSequence, y: CharSequence, z: CharSequence, w: CharSequence, s: CharSequence?): StringBuilder = StringBuilder().append(s)

fun newEmptyBuilderChecked(x: CharSequence, y: CharSequence, z: CharSequence, w: CharSequence, s: (CharSequence, Any?) -> Unit): StringBuilder = StringBuilder()

fun newBuilderWithSuffixFn(x: CharSequence, y: CharSequence, z: CharSequence, w: (CharSequence?, Any) -> Unit, suffix: CharSequence?): StringBuilder = StringBuilder().append(suffix)

/**
 * a and b go in before registering, so the key remaining maps to seed's full text. seed keeps that
 * text, and the returned builder is new and empty.
 */
fun appendAndRegister(a: String, b: String, remaining: String, seed: StringBuilder, p: ConfigurableProvider): StringBuilder {
    seed.append(a).append(b)
    p.addAlgorithm(remaining, seed.toString())
    return StringBuilder()
}

/**
 * The returned builder is pre-seeded with algorithm, ready for the next key.
 */
fun appendRegisterThenNew(buf: StringBuilder, oid: ASN1ObjectIdentifier, p: ConfigurableProvider, extra: String, algorithm: String): StringBuilder {
    buf.append(oid)
    p.addAlgorithm(buf.toString(), extra)
    return StringBuilder(algorithm)
}

fun registerAndNewBuilder(p: ConfigurableProvider, algorithm: String, className: String, packageName: String): StringBuilder {
    p.addAlgorithm(algorithm, className)
    return StringBuilder(packageName)
}

fun iteratorOf(seq: Iterable<*>, x: (Any?) -> Any?) = seq.iterator()

/**
 * Both pairs share the same EC.generalEcAttributes map, which is returned so the caller can pass
 * it to further registrations.
 */
fun addEcAlgorithms(a: String, b: String, c: String, d: String, p: ConfigurableProvider): Map<*, *> {
    p.addAlgorithm(a, b, EC.generalEcAttributes)
    p.addAlgorithm(c, d, EC.generalEcAttributes)
    return EC.generalEcAttributes
}

fun noImpl(): KotlinNothingValueException {
    FlowKt.noImpl()
    return KotlinNothingValueException()
}

/**
 * All of src becomes one DER SEQUENCE element in dst, and the fresh vector returned is for
 * collecting the next group.
 */
fun addSequenceTo(src: ASN1EncodableVector, dst: ASN1EncodableVector): ASN1EncodableVector {
    dst.add(DERSequence(src))
    return ASN1EncodableVector()
}

/**
 * Computes element² + c + k within element's field.
 */
fun squareAdd(element: ECFieldElement, c: ECFieldElement, k: ECFieldElement) = element.square().add(c).add(k)

/**
 * The sum is plain Int arithmetic and wraps, so Int.MAX_VALUE + 1 reaches onSum as Int.MIN_VALUE.
 */
fun invokeSum(a: Int, b: Int, onSum: (Int) -> Any?) {
    onSum(a + b)
}

fun restoreCanvasCount(start: Int, canvas: Canvas, count: Int, end: Int) {
    InlineMarker.finallyStart(start)
    // Pops the canvas save stack back to count, discarding every save made after the one that
    // returned count.
    canvas.restoreToCount(count)
    InlineMarker.finallyEnd(end)
}

fun requireNonNulls(element: CharSequence, index: CharSequence, node: CharSequence) {}

/**
 * Same steps as appendAndRegister, but no new builder is returned.
 */
fun appendRegister(a: String, b: String, remaining: String, seed: StringBuilder, p: ConfigurableProvider) {
    seed.append(a).append(b)
    p.addAlgorithm(remaining, seed.toString())
}

fun appendFour(b: StringBuilder, a: String, c: String, d: String, e: String) {
    b.append(a).append(c).append(d).append(e)
}
