package app.feed.list;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * The module list.
 */
public class HomeFragment extends Fragment {

    public static class ModuleItem {
        public Long id;
        public boolean header;
        public String title;
        public String badgeText;
        public List<String> imageUrls;
    }
}
