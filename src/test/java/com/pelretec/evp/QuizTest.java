/*
 * Plays the city quiz from the home screen and checks its questions, navigation and result.
 * firstQuestion writes GAME as sections.json, starts the app and taps the quiz row. That row opens
 * the result screen, which in turn starts the first question. Each answer starts a new question
 * screen until the last one opens the result. shown idles the main looper after each question
 * screen starts, because the question is filled in after the first layout.
 */
package com.pelretec.evp;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelretec.evp.activities.GameActivity;
import com.pelretec.evp.activities.GamePlayActivity;
import com.pelretec.evp.activities.HomeScreenActivity;

import org.junit.Test;

import java.util.Arrays;

import static com.pelretec.evp.MainActivity.ResourceNamed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city quiz from the home screen's quiz row, and its result. */
public class QuizTest extends AppTest {
    /**
     * The questions are listed in order 3, 1, 2, so the screens show that they are sorted by
     * order. In each question, the first answer counts toward Aarhus and the second toward Odense.
     */
    static final String GAME = "{'sections': [{'id': 1, 'name': 'Aarhus', 'lat': 56.15, 'lon': 10.2, 'image': 'aarhus.jpg'}],"
            + " 'game': {'result_types': ["
            + "  {'id': 1, 'pre_headline': 'You are', 'headline': 'Aarhus', 'sub_headline': 'City of smiles',"
            + "   'text': 'Harbour walks fit you.', 'image': 'background_aboutimg.png', 'share_link': 'http://www.app.example/quiz/aarhus'},"
            + "  {'id': 2, 'pre_headline': 'You are', 'headline': 'Odense', 'sub_headline': 'City of tales',"
            + "   'text': 'Old houses fit you.', 'image': 'background_aboutimg.png', 'share_link': 'http://www.app.example/quiz/odense'}],"
            + " 'questions': ["
            + "  {'id': 3, 'order': 3, 'text': 'Pick an evening', 'answers': [{'id': 5, 'order': 1, 'image': 'image/upload/v1/concert.jpg', 'result_type': 1},"
            + "   {'id': 6, 'order': 2, 'image': 'image/upload/v1/theatre.jpg', 'result_type': 2}]},"
            + "  {'id': 1, 'order': 1, 'text': 'Pick a morning', 'answers': [{'id': 1, 'order': 1, 'image': 'image/upload/v1/harbour.jpg', 'result_type': 1},"
            + "   {'id': 2, 'order': 2, 'image': 'image/upload/v1/garden.jpg', 'result_type': 2}]},"
            + "  {'id': 2, 'order': 2, 'text': 'Pick a lunch', 'answers': [{'id': 3, 'order': 1, 'image': 'image/upload/v1/food.jpg', 'result_type': 1},"
            + "   {'id': 4, 'order': 2, 'image': 'image/upload/v1/bakery.jpg', 'result_type': 2}]}]}}";

    @Test
    public void quizAsksEachQuestionInOrderThenShowsTheResult() throws Exception {
        GamePlayActivity first = firstQuestion();
        // The counter reads the question number over the total.
        assertEquals(Arrays.asList("1/3", "Pick a morning"), texts(first.findViewById(android.R.id.content)));
        assertEquals(2, answers(first).getChildCount());
        assertEquals(20, ((ProgressBar) first.findViewById(ResourceNamed("id/progressBar"))).getProgress());
        // Back on the first question leaves the game for MainActivity.
        first.onBackPressed();
        Intent main = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP asks for the screens above MainActivity to be cleared.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Each answer starts a fresh GamePlayActivity for the next question instead of updating
        // this one.
        GamePlayActivity second = answer(first, 0);
        assertEquals(Arrays.asList("2/3", "Pick a lunch"), texts(second.findViewById(android.R.id.content)));
        GamePlayActivity third = answer(second, 0);
        assertEquals(Arrays.asList("3/3", "Pick an evening"), texts(third.findViewById(android.R.id.content)));
        // Back on a later question goes to the one before.
        third.onBackPressed();
        assertTrue(third.isFinishing());

        // The earlier back only marked this screen finishing; tapping an answer on it still
        // completes the quiz, with three Aarhus answers in all.
        answers(third).getChildAt(0).performClick();
        GameActivity result = next(GameActivity.class);
        // Exactly these two flags are set, and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, result.getIntent().getFlags());
        assertTrue(texts(result.findViewById(android.R.id.content)).contains("Aarhus"));
    }

    @Test
    public void resultShowsTheMostChosenCityAndOffersReplayAndShare() throws Exception {
        // The first answer is Aarhus, the other two Odense.
        GamePlayActivity last = answer(answer(firstQuestion(), 0), 1);
        answers(last).getChildAt(1).performClick();
        GameActivity result = next(GameActivity.class);
        // Idles so the result screen finishes filling in its texts and image.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // One Aarhus answer against two Odense answers, so Odense's texts appear.
        assertEquals(Arrays.asList("You are", "Odense", "City of tales", "Old houses fit you.", "PLAY AGAIN", "SHARE"),
                texts(result.findViewById(android.R.id.content)));
        assertNotNull(((ImageView) result.findViewById(ResourceNamed("id/mainImageView"))).getDrawable());

        result.findViewById(ResourceNamed("id/buttonShare")).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the result type's share_link alone.
        assertEquals("http://www.app.example/quiz/odense", share.getStringExtra(Intent.EXTRA_TEXT));

        result.findViewById(ResourceNamed("id/buttonTryAgain")).performClick();
        // Play again restarts at question 1 of 3.
        GamePlayActivity again = shown(next(GamePlayActivity.class));
        assertEquals(Arrays.asList("1/3", "Pick a morning"), texts(again.findViewById(android.R.id.content)));
    }

    /** From the start: the home screen's quiz row opens the result screen, which starts the quiz. */
    private GamePlayActivity firstQuestion() throws Exception {
        // The file is written before start, so the home screen has the quiz when it launches.
        write("sections.json", GAME);
        HomeScreenActivity home = start();
        // The first section row's mainButton is the quiz entry.
        sectionList(home).getChildAt(0).findViewById(ResourceNamed("id/mainButton")).performClick();
        // The result screen opens first and starts the first question, so next must take the two
        // screens in this order.
        next(GameActivity.class);
        return shown(next(GamePlayActivity.class));
    }

    private static GamePlayActivity answer(GamePlayActivity question, int answer) throws Exception {
        // answer is the index of the answer view inside questionsLayout. In GAME, 0 counts toward
        // Aarhus and 1 toward Odense.
        answers(question).getChildAt(answer).performClick();
        return shown(next(GamePlayActivity.class));
    }

    /** The question is filled in after the first layout. */
    private static GamePlayActivity shown(GamePlayActivity question) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return question;
    }

    private static LinearLayout answers(GamePlayActivity question) {
        return (LinearLayout) question.findViewById(ResourceNamed("id/questionsLayout"));
    }
}
