/*
 * Runs the city quiz: questions are loaded lazily from the database in "order" sequence and
 * cached, answers are kept per question index, and winningCity tallies the answers' result types
 * once every question has one. resetQuestions clears both, to start over or to pick up changed
 * questions.
 */
package com.pelretec.panda;

import android.content.Context;
import android.util.Log;

import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTGameAnswer;
import com.pelretec.panda.model.TTGameQuestion;
import com.pelretec.panda.model.TTGameResultType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The city quiz: its questions in order, the answers given, and the city they point to most.
 */
public class GameManager {
    private static final String TAG = "GameManager";
    private static GameManager sInstance;

    private final PandaDbHelper mDbHelper;
    private List<TTGameQuestion> mQuestions;
    /**
     * Keyed by question index, holding the chosen answer for each.
     */
    private final Map<Integer, TTGameAnswer> mAnswers = new HashMap<Integer, TTGameAnswer>();

    private GameManager(PandaDbHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    public static synchronized GameManager getInstance(Context context, PandaDbHelper dbHelper) {
        // A different database helper replaces the shared instance, dropping its answers and
        // cached questions.
        if (sInstance == null || sInstance.mDbHelper != dbHelper) {
            sInstance = new GameManager(dbHelper);
        }
        return sInstance;
    }

    private List<TTGameQuestion> questions() {
        if (mQuestions == null) {
            try {
                mQuestions = mDbHelper.getGameQuestionDao().queryBuilder().orderBy("order", true).query();
            } catch (SQLException e) {
                Log.e(TAG, "Cannot load the questions", e);
                // A failed load caches an empty list, so totalQuestions is 0 and winningCity
                // returns null until resetQuestions clears it.
                mQuestions = new ArrayList<TTGameQuestion>();
            }
        }
        return mQuestions;
    }

    public TTGameQuestion questionAtIndex(int index) {
        return questions().get(index);
    }

    public void setAnswerAtIndexWithAnswer(int questionIndex, int answerIndex) {
        // The answer set is copied to a list so answerIndex picks by iteration position; answering
        // a question again replaces its earlier answer.
        mAnswers.put(questionIndex, new ArrayList<TTGameAnswer>(questionAtIndex(questionIndex).childAnswers).get(answerIndex));
    }

    public int totalQuestions() {
        return questions().size();
    }

    public void resetQuestions() {
        mAnswers.clear();
        // Dropping the cache makes the next question access reload from the database.
        mQuestions = null;
    }

    /** Null until every question is answered; a tie goes to the city chosen first. */
    public TTGameResultType winningCity() {
        if (questions().isEmpty() || mAnswers.size() < questions().size()) {
            return null;
        }
        Map<Integer, Integer> votes = new HashMap<Integer, Integer>();
        int winner = 0;
        int most = 0;
        for (int i = 0; i < questions().size(); i++) {
            int city = mAnswers.get(i).resultType._id;
            int count = votes.containsKey(city) ? votes.get(city) + 1 : 1;
            votes.put(city, count);
            // Strict greater-than means the first city to reach the top count keeps it: answers A,
            // B, B, A give B, which reaches two before A does.
            if (count > most) {
                most = count;
                winner = city;
            }
        }
        try {
            // The winner's id is loaded as a result type row; a failure logs and returns null.
            return mDbHelper.getGameResultTypeDao().queryForId(winner);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot load the result", e);
            return null;
        }
    }
}
