package ads;

public class RecommendTag {
}
