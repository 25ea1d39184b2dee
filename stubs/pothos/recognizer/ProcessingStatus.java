/*
 * Stand-in for the recognizer library pothos.recognizer: what HandsInkAddBoundingBox answers.
 */
package pothos.recognizer;

public enum ProcessingStatus {
	DONE
}
