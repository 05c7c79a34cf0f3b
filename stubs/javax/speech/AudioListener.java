// Stand-in for the Java Speech API 1.0 (not served): only the members com.sr calls, for the stand-in
// recognizer in recognition/StandInRecognizer.
package javax.speech;

public interface AudioListener extends java.util.EventListener {
}
