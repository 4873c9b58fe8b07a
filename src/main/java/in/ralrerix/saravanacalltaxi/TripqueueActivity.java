package in.ralrerix.saravanacalltaxi;

public class TripqueueActivity extends BaseActivity {
}
