/*
 * Stand-in for the recognizer library pothos.recognizer: the outcome of the last recognition.
 */
package pothos.recognizer;

import java.util.List;

public class RecognitionResult {
	private final String resultString;
	private final List<RecognitionCandidate> candidates;

	RecognitionResult(String resultString, List<RecognitionCandidate> candidates) {
		this.resultString = resultString;
		this.candidates = candidates;
	}

	public String getResultString() {
		return resultString;
	}

	public List<RecognitionCandidate> getRecognitionCandidateList() {
		return candidates;
	}
}
