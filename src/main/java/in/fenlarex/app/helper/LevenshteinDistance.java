/*
 * Computes the edit distance between two strings: the fewest single-character inserts, deletes or
 * substitutions that turn one into the other. It fills a full dynamic-programming table. For
 * example, "cat" and "cut" give 1, and an empty string against "abc" gives 3.
 */
package in.fenlarex.app.helper;

public class LevenshteinDistance {
    private static int minimum(int a, int b, int c) {
        return Math.min(Math.min(a, b), c);
    }

    public static int getLevenshteinDistance(String firstString, String secondString) {
        int[][] distance = new int[firstString.length() + 1][secondString.length() + 1];

        for (int i = 0; i <= firstString.length(); i++)
            distance[i][0] = i;
        for (int j = 1; j <= secondString.length(); j++)
            distance[0][j] = j;

        // Each cell takes the cheapest of a delete, an insert, or a diagonal step that costs 0
        // when the characters match and 1 when they differ.
        for (int i = 1; i <= firstString.length(); i++)
            for (int j = 1; j <= secondString.length(); j++)
                distance[i][j] = minimum(
                        distance[i - 1][j] + 1,
                        distance[i][j - 1] + 1,
                        distance[i - 1][j - 1]
                                + ((firstString.charAt(i - 1) == secondString.charAt(j - 1)) ? 0
                                : 1));

        return distance[firstString.length()][secondString.length()];
    }
}
