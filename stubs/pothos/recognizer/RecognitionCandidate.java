/*
 * Stand-in for the recognizer library pothos.recognizer: the candidates for one character, closest
 * first, read from the strokes getBegin to getEnd.
 */
package pothos.recognizer;

public class RecognitionCandidate {
	private final int begin;
	private final int end;
	private final char[] characters;
	private final double[] scores;

	RecognitionCandidate(int begin, int end, char[] characters, double[] scores) {
		this.begin = begin;
		this.end = end;
		this.characters = characters;
		this.scores = scores;
	}

	public int getBegin() {
		return begin;
	}

	public int getEnd() {
		return end;
	}

	public char[] getCharacters() {
		return characters;
	}

	public double[] getScores() {
		return scores;
	}
}
