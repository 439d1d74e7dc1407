/*
 * Receives the outcomes of the sign-in flow: dispatched events, errors with their code, award and
 * repair results, and updated weekly recommendations with a refresh flag.
 */
package app.sign;

import com.pelverix.model.PunchPrize;
import com.pelverix.model.PunchWeekInfo;
import com.pelverix.model.RewardInfo;

public interface SignCallback {

    void onSignEvent(SignEvent event);

    void onSignError(SignErrorCode errorCode, Exception e);

    void onAwardReceived(RewardInfo awardInfo);

    void onRepairResult(PunchPrize punchPrize);

    void onRecommendUpdated(PunchWeekInfo punchWeekInfo, boolean refresh);

}
