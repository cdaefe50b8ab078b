/*
 * Stand-in backend, the daily tasks: the videos and the question a user has not done yet, their
 * count and points, and the records of a watched video or an answered question, each of which
 * credits the task's points to the user (TaskVideos, TaskQuestions, TaskUserVideos, TaskAnswers).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskApi {

    private final BackendServer s;

    public TaskApi(BackendServer server) {
        s = server;
        s.route("GET", "/api/Task/GetTaskVideoList", r -> undone("TaskVideos", "TaskUserVideos", "VideoId", r.param("userId")));
        s.route("GET", "/api/Task/GetTaskQuestionByUserId", r -> {
            JSONArray questions = undone("TaskQuestions", "TaskAnswers", "QuestionId", r.param("userId"));
            if (questions.length() == 0) throw new BackendServer.Fail("没有未答的问题");
            return questions.get(0);
        });
        s.route("GET", "/api/Task/GetUnfinishedTask", r -> {
            JSONArray videos = undone("TaskVideos", "TaskUserVideos", "VideoId", r.param("userId"));
            JSONArray tasks = undone("TaskQuestions", "TaskAnswers", "QuestionId", r.param("userId"));
            for (int i = 0; i < videos.length(); i++) tasks.put(videos.get(i));
            int integral = 0;
            for (int i = 0; i < tasks.length(); i++) integral += tasks.getJSONObject(i).optInt("Integral");
            return new JSONObject().put("UnfinishedTaskCount", tasks.length()).put("UnfinishedTaskIntegral", integral);
        });
        s.route("POST", "/api/Task/CreatTaskUserVideo", r -> done(r.json(), "TaskVideos", "TaskUserVideos", "VideoId", "观看视频任务"));
        s.route("POST", "/api/Task/CreatTaskAnswer", r -> {
            JSONObject body = r.json();
            JSONObject question = s.find("TaskQuestions", "Id", body.optString("QuestionId"));
            JSONArray answers = question == null ? new JSONArray() : question.getJSONArray("TaskAnswers");
            boolean known = false;
            for (int i = 0; i < answers.length(); i++) known |= answers.getJSONObject(i).optString("Id").equals(body.optString("AnswerId"));
            if (!known) throw new BackendServer.Fail("答案不存在");
            return done(body, "TaskQuestions", "TaskAnswers", "QuestionId", "答题任务");
        });
    }

    /** The rows of the task table that the user has no record of in the done table. */
    private JSONArray undone(String table, String doneTable, String key, String userId) throws Exception {
        s.user(userId);
        JSONArray out = new JSONArray(), tasks = s.table(table), done = s.table(doneTable);
        for (int i = 0; i < tasks.length(); i++) {
            String id = tasks.getJSONObject(i).optString("Id");
            boolean finished = false;
            for (int j = 0; j < done.length(); j++) {
                JSONObject row = done.getJSONObject(j);
                finished |= userId.equals(row.optString("UserId")) && id.equals(row.optString(key));
            }
            if (!finished) out.put(tasks.get(i));
        }
        return out;
    }

    /** Records the task (the body's key) as done by the body's user and credits its points. */
    private Object done(JSONObject body, String table, String doneTable, String key, String details) throws Exception {
        JSONObject user = s.user(body.optString("UserId"));
        JSONObject task = s.find(table, "Id", body.optString(key));
        if (task == null) throw new BackendServer.Fail("任务不存在");
        JSONArray left = undone(table, doneTable, key, user.optString("UserId"));
        boolean open = false;
        for (int i = 0; i < left.length(); i++) open |= left.get(i) == task;
        if (!open) throw new BackendServer.Fail("该任务已完成");
        s.table(doneTable).put(new JSONObject(body.toString()).put("Id", s.nextId(doneTable, "Id")).put("CreateTime", BackendServer.now()));
        s.movePoints(user, task.optInt("Integral"), details);
        return null;
    }
}
